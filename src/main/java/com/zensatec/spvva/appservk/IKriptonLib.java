/*
 * Carries 98 calls between an Android client and a service over Binder. A client turns an IBinder
 * into an IKriptonLib with Stub.asInterface, which returns the service object itself when it lives
 * in the same process and otherwise wraps the binder in Proxy. Each Proxy method writes the
 * interface token and its arguments into a pooled Parcel, sends them under the method's
 * transaction code, checks the reply for a marshalled exception and decodes the result; booleans
 * travel as ints where nonzero means true. On the service side a subclass of Stub supplies the
 * methods, and onTransact reads the arguments back in the order Proxy wrote them, calls the method
 * and writes the result. When a transaction comes back unhandled, Proxy turns to a static fallback
 * that Stub.setDefaultImpl installs once, and Default is a ready-made implementation that can be
 * installed there. The Binder layer puts no order on the calls, so any sequencing between them is
 * left to the implementation.
 */
package com.zensatec.spvva.appservk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method runs either on a local Stub subclass or through Proxy. The RemoteException in every
 * signature comes from the Proxy path, where transact can fail. Boolean results cross Binder as an
 * int, and String results may arrive as null.
 */
public interface IKriptonLib extends IInterface {
    /**
     * Sent as transaction code 1 with no arguments; the boolean comes back as an int, and Default
     * answers false.
     */
    public boolean InitPort() throws RemoteException;

    /**
     * Sent as code 2 with TCPtype as its only int; Default answers false.
     */
    boolean SetConfig(int TCPtype) throws RemoteException;

    /**
     * Sent as code 3 with one string, which may be null; Default answers false.
     */
    boolean SetPassword(String pas) throws RemoteException;

    /**
     * Sent as code 4 with one string, the same wire shape as SetPassword; Default answers false.
     */
    boolean SetIDDEV(String id) throws RemoteException;

    /**
     * Sent as code 5 with portNum as its only int; Default answers false.
     */
    boolean ConnectToDevice(int portNum) throws RemoteException;

    /**
     * Sent as code 6 with no arguments; Default answers false.
     */
    boolean BeginSendData() throws RemoteException;

    /**
     * Sent as code 7 with no arguments; Default answers false.
     */
    boolean EndSendData() throws RemoteException;

    /**
     * Sent as code 8 with no arguments; Default answers false.
     */
    boolean DisConnectToDevice() throws RemoteException;

    /**
     * Sent as code 9 with an int and then a string; its int result crosses unchanged rather than
     * as a boolean, and Default answers 0.
     */
    int SendCmd(int P, String cmnd) throws RemoteException;

    /**
     * Sent as code 10 with no arguments; the String result may be null, and Default returns null.
     */
    String ReadOutPars() throws RemoteException;

    /**
     * Sent as code 11 with PrInd as an int; the String result may be null.
     */
    String ReadOutParsInd(int PrInd) throws RemoteException;

    /**
     * Sent as code 12 with no arguments; String result, null from Default.
     */
    String ReadError() throws RemoteException;

    /**
     * Sent as code 13 with N as an int; the signed byte result goes through writeByte and
     * readByte, and Default answers 0.
     */
    byte ReadStatBytes(int N) throws RemoteException;

    /**
     * Sent as code 14 with no arguments; the int result crosses unchanged, and Default answers 0.
     */
    int ReadParamCount() throws RemoteException;

    /**
     * Sent as code 15 with no arguments; Default answers false.
     */
    boolean HardReboot() throws RemoteException;

    /**
     * Sent as code 16 with dat and then tim as strings; Default answers false.
     */
    boolean SetDateTime(String dat, String tim) throws RemoteException;

    /**
     * Sent as code 17 with no arguments; the reply holds only the boolean, so nothing else from
     * this call crosses Binder.
     */
    boolean GetDateTime() throws RemoteException;

    /**
     * Sent as code 18 as int, string, int; Default answers false.
     */
    boolean SetHeaderFooter(int PrInd, String text, int HeFo) throws RemoteException;

    /**
     * Sent as code 19 with PrInd only; the reply carries just the boolean.
     */
    boolean GetHeaderFooter(int PrInd) throws RemoteException;

    /**
     * Sent as code 20 as int, int, string, string, int; taxRate travels as text, not as a number.
     */
    boolean SetTaxes(int TG, int TGrp, String tn, String taxRate, int taxPrin) throws RemoteException;

    /**
     * Sent as code 21 with TG as an int; only the boolean comes back.
     */
    boolean GetTaxes(int TG) throws RemoteException;

    /**
     * Sent as code 22 with mode as an int, then str.
     */
    boolean QRCodeInfo(int mode, String str) throws RemoteException;

    /**
     * Sent as code 23 with no arguments; only the boolean comes back.
     */
    boolean GetQRCodeInfo() throws RemoteException;

    /**
     * Sent as code 24 with six values typed int, string, int, int, int, string.
     */
    boolean AddArticle(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean) throws RemoteException;

    /**
     * Sent as code 25 with the six AddArticle values followed by Model and Serial as two more
     * strings.
     */
    boolean AddArticleNew(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean, String Model, String Serial) throws RemoteException;

    /**
     * Sent as code 26 with index as an int; only the boolean comes back.
     */
    boolean ReadArticle(int index) throws RemoteException;

    /**
     * Sent as code 27 with seven ints in declaration order.
     */
    boolean ProgRegParams(int logo, int serv, int op, int tax, int pay, int dept, int daf) throws RemoteException;

    /**
     * Sent as code 28 with four ints named like the first four of ProgRegParams.
     */
    boolean ProgRegParamsNew(int logo, int serv, int op, int tax) throws RemoteException;

    /**
     * Sent as code 29 with no arguments; only the boolean comes back.
     */
    boolean ReadRegParams() throws RemoteException;

    /**
     * Sent as code 30 with KodKvit as an int, then path as a string.
     */
    boolean PrepareLogo(int KodKvit, String path) throws RemoteException;

    /**
     * Sent as code 31 with PN and pas; unlike SetPassword (code 3), it carries an int ahead of the
     * string.
     */
    boolean SetPaswords(int PN, String pas) throws RemoteException;

    /**
     * Sent as code 32 with nom as an int.
     */
    boolean DeleteOperator(int nom) throws RemoteException;

    /**
     * Sent as code 33 with nom, nazv and then four booleans, each sent as an int of 1 or 0.
     */
    boolean WritePayment(int nom, String nazv, boolean a, boolean b, boolean c, boolean d) throws RemoteException;

    /**
     * Sent as code 34 with nom as an int; only the boolean comes back.
     */
    boolean ReadPayment(int nom) throws RemoteException;

    /**
     * Sent as code 35 with nom, then pas and fi as two strings.
     */
    boolean WriteOperator(int nom, String pas, String fi) throws RemoteException;

    /**
     * Sent as code 36 with nom as an int; only the boolean comes back.
     */
    boolean ReadOperator(int nom) throws RemoteException;

    /**
     * Sent as code 37 with Rejim and Blue as two ints.
     */
    boolean SetLogo(int Rejim, int Blue) throws RemoteException;

    /**
     * Sent as code 38 with nom as an int and nazv as a string.
     */
    boolean WriteDept(int nom, String nazv) throws RemoteException;

    /**
     * Sent as code 39 with nom as an int; only the boolean comes back.
     */
    boolean ReadDept(int nom) throws RemoteException;

    /**
     * Sent as code 40 with N as an int and str as a string.
     */
    boolean SetRefundRec(int N, String str) throws RemoteException;

    /**
     * Sent as code 41 with no arguments; only the boolean comes back.
     */
    boolean GetRefundRec() throws RemoteException;

    /**
     * Sent as code 42 with mode as an int.
     */
    boolean SetCommentsPar(int mode) throws RemoteException;

    /**
     * Sent as code 43 with no arguments; only the boolean comes back.
     */
    boolean ReadDateTimeSec() throws RemoteException;

    /**
     * Sent as code 44 with no arguments; the reply is a boolean, not a number.
     */
    boolean GetFactoryNum() throws RemoteException;

    /**
     * Sent as code 45 with no arguments; the reply is a boolean only.
     */
    boolean GetFiscalNum() throws RemoteException;

    /**
     * Sent as code 46 with no arguments; the reply is a boolean only.
     */
    boolean GetPnIdNum() throws RemoteException;

    /**
     * Sent as code 47 with nom as an int; the reply is a boolean, not a rate.
     */
    boolean GetTaxRate(int nom) throws RemoteException;

    /**
     * Sent as code 48 with no arguments; the reply is a boolean only.
     */
    boolean GetIDDEV() throws RemoteException;

    /**
     * Sent as code 49 with no arguments; the reply is a boolean only.
     */
    boolean GetIDDEVmbsam() throws RemoteException;

    /**
     * Sent as code 50 with no arguments; Default answers false.
     */
    boolean OpenNonFiscRec() throws RemoteException;

    /**
     * Sent as code 51 with one string, which may be null.
     */
    boolean PrintText(String text) throws RemoteException;

    /**
     * Sent as code 52 with three ints: nom, a and b.
     */
    boolean OpenFiscRec(int nom, int a, int b) throws RemoteException;

    /**
     * Sent as code 53 with four ints; here Model is an int, while AddArticleNew sends a String
     * under the same name.
     */
    boolean OpenFiscRecNew(int POper, int POsob, int AutoDK, int Model) throws RemoteException;

    /**
     * Sent as code 54 with Nom as an int; only the boolean comes back.
     */
    boolean GetReceiptStrings(int Nom) throws RemoteException;

    /**
     * Sent as code 55 with Qnt as an int, then uc and art as strings.
     */
    boolean SellArticle(int Qnt, String uc, String art) throws RemoteException;

    /**
     * Sent as code 56 with TPl as an int.
     */
    boolean CloseReceipt(int TPl) throws RemoteException;

    /**
     * Sent as code 57 with summa as an int, then OPl as a string.
     */
    boolean Payment(int summa, String OPl) throws RemoteException;

    /**
     * Sent as code 58 with Proc as text.
     */
    boolean DiscPercentItem(String Proc) throws RemoteException;

    /**
     * Sent as code 59 with asum as text.
     */
    boolean DiscAbsolutItem(String asum) throws RemoteException;

    /**
     * Sent as code 60 with mode as an int.
     */
    boolean Cancelation(int mode) throws RemoteException;

    /**
     * Sent as code 61 with n as an int.
     */
    boolean PrintTotal(int n) throws RemoteException;

    /**
     * Sent as code 62 with sum as an int, then text.
     */
    boolean ServiceInOut1(int sum, String text) throws RemoteException;

    /**
     * Sent as code 63 with nom as an int.
     */
    boolean SelectDept(int nom) throws RemoteException;

    /**
     * Sent as code 64 as three ints, then PrintCode as an int of 1 or 0, then Content as a string.
     */
    boolean PrintBarCode(int BCType, int X, int Y, boolean PrintCode, String Content) throws RemoteException;

    /**
     * Sent as code 65 with Proc as text.
     */
    boolean DiscPercentSbTot(String Proc) throws RemoteException;

    /**
     * Sent as code 66 with one string, named Proc like its percent counterpart.
     */
    boolean DiscAbsolutSbTot(String Proc) throws RemoteException;

    /**
     * Sent as code 67 with Proc as text.
     */
    boolean DiscPercentTaxGrp(String Proc) throws RemoteException;

    /**
     * Sent as code 68 with Proc as text.
     */
    boolean DiscAbsolutTaxGrp(String Proc) throws RemoteException;

    /**
     * Sent as code 69 with the same int-then-string layout as ServiceInOut1; only the code tells
     * them apart.
     */
    boolean ServiceInOut2(int sum, String text) throws RemoteException;

    /**
     * Sent as code 70 with summa as an int, then OPl and CardInfo as strings.
     */
    boolean PaymentByCard(int summa, String OPl, String CardInfo) throws RemoteException;

    /**
     * Sent as code 71 with Prot as an int.
     */
    boolean ChangeProtokol(int Prot) throws RemoteException;

    /**
     * Sent as code 72 with no arguments; the reply is a boolean, not version text.
     */
    boolean GetVersionInfo() throws RemoteException;

    /**
     * Sent as code 73 with Left and Mode as ints, then str.
     */
    boolean DisplayOut(int Left, int Mode, String str) throws RemoteException;

    /**
     * Sent as code 74 with Mode as an int.
     */
    boolean Beep(int Mode) throws RemoteException;

    /**
     * Sent as code 75 with no arguments.
     */
    boolean OpenDrawer() throws RemoteException;

    /**
     * Sent as code 76 with TypeRep as an int.
     */
    boolean PrintServiceReport(int TypeRep) throws RemoteException;

    /**
     * Sent as code 77 with n as an int.
     */
    boolean SkipRows(int n) throws RemoteException;

    /**
     * Sent as code 78 with no arguments.
     */
    boolean CutReceipt() throws RemoteException;

    /**
     * Sent as code 79 with Numb and Val as two ints.
     */
    boolean SetServiceCounter(int Numb, int Val) throws RemoteException;

    /**
     * Sent as code 80 with Numb; the counter value itself does not come back, only a boolean.
     */
    boolean GetServiceCounter(int Numb) throws RemoteException;

    /**
     * Sent as code 81 with no arguments; only the boolean comes back.
     */
    boolean GetResourceInfo() throws RemoteException;

    /**
     * Sent as code 82 with Type as an int.
     */
    boolean PrintDayReport(int Type) throws RemoteException;

    /**
     * Sent as code 83 with two date strings, then Type as an int.
     */
    boolean PrintPeriodicReportByDate(String DateN, String DateK, int Type) throws RemoteException;

    /**
     * Sent as code 84 with three ints: Numb1, Numb2 and Type.
     */
    boolean PrintPeriodicReportByNum(int Numb1, int Numb2, int Type) throws RemoteException;

    /**
     * Sent as code 85 with a and NumbDel as two ints.
     */
    boolean ReportBySoldItem(int a, int NumbDel) throws RemoteException;

    /**
     * Sent as code 86 with Type as an int.
     */
    boolean PrintAdditionalReport(int Type) throws RemoteException;

    /**
     * Sent as code 87 with three ints; DateDoc is an int here, not a string.
     */
    boolean OutputDocsInElectCopy(int NumbDoc, int Bank, int DateDoc) throws RemoteException;

    /**
     * Sent as code 88 with three ints; the reply is a boolean, not the sums.
     */
    boolean DaySums(int Numb1, int Numb2, int DateDoc) throws RemoteException;

    /**
     * Sent as code 89 with two ints; the reply is a boolean only.
     */
    boolean ReceiptsSums(int Numb1, int Numb2) throws RemoteException;

    /**
     * Sent as code 90 with Numb as an int; the reply is a boolean only.
     */
    boolean DayCounters(int Numb) throws RemoteException;

    /**
     * Sent as code 91 with REPtype as an int.
     */
    boolean ModemReport(int REPtype) throws RemoteException;

    /**
     * Sent as code 92 with REPtype and FileNbr as two ints.
     */
    boolean PrintCopyFiscRec(int REPtype, int FileNbr) throws RemoteException;

    /**
     * Sent as code 93 with Type as an int.
     */
    boolean PrintReportsInOutDocs(int Type) throws RemoteException;

    /**
     * Sent as code 94 with three ints.
     */
    boolean PrintZRepSrvInOut(int NumbStart, int DateStart, int TypeDrukDoc) throws RemoteException;

    /**
     * Sent as code 95 with four strings, any of which may be null.
     */
    boolean PrintNonFiscalString(String str1, String str2, String str3, String str4) throws RemoteException;

    /**
     * Sent as code 96 with Type as an int and Image as one string.
     */
    boolean LoadImage(int Type, String Image) throws RemoteException;

    /**
     * Sent as code 97 with no arguments; the String result may be null, and Default returns null.
     */
    String GetLibraryInfo() throws RemoteException;

    /**
     * Sent as code 98 with no arguments; the int result crosses unchanged, and Default answers 0.
     */
    int GetIOerr() throws RemoteException;

    /**
     * Service-side base class: a service extends it, implements the interface methods and hands
     * out the instance as its IBinder. It is abstract because it supplies only asBinder and the
     * dispatch, not the methods themselves.
     */
    abstract class Stub extends Binder implements IKriptonLib {
        /**
         * Token that Proxy writes at the front of each request and that onTransact checks with
         * enforceInterface; it is also the key for attachInterface and queryLocalInterface. Client
         * and service must hold the same string, or each call is rejected with SecurityException.
         */
        private static final String DESCRIPTOR = "com.zensatec.spvva.appservk.IKriptonLib";
        /**
         * Transaction codes are listed alphabetically but numbered 1 to 98 in the order the
         * methods are declared in the interface. Client and service must agree on every value;
         * changing or reusing one makes onTransact route a request to a different method, which
         * then reads the arguments with the wrong layout.
         */
        static final int TRANSACTION_AddArticle = 24;
        static final int TRANSACTION_AddArticleNew = 25;
        static final int TRANSACTION_Beep = 74;
        static final int TRANSACTION_BeginSendData = 6;
        static final int TRANSACTION_Cancelation = 60;
        static final int TRANSACTION_ChangeProtokol = 71;
        static final int TRANSACTION_CloseReceipt = 56;
        static final int TRANSACTION_ConnectToDevice = 5;
        static final int TRANSACTION_CutReceipt = 78;
        static final int TRANSACTION_DayCounters = 90;
        static final int TRANSACTION_DaySums = 88;
        static final int TRANSACTION_DeleteOperator = 32;
        static final int TRANSACTION_DisConnectToDevice = 8;
        static final int TRANSACTION_DiscAbsolutItem = 59;
        static final int TRANSACTION_DiscAbsolutSbTot = 66;
        static final int TRANSACTION_DiscAbsolutTaxGrp = 68;
        static final int TRANSACTION_DiscPercentItem = 58;
        static final int TRANSACTION_DiscPercentSbTot = 65;
        static final int TRANSACTION_DiscPercentTaxGrp = 67;
        static final int TRANSACTION_DisplayOut = 73;
        static final int TRANSACTION_EndSendData = 7;
        static final int TRANSACTION_GetDateTime = 17;
        static final int TRANSACTION_GetFactoryNum = 44;
        static final int TRANSACTION_GetFiscalNum = 45;
        static final int TRANSACTION_GetHeaderFooter = 19;
        static final int TRANSACTION_GetIDDEV = 48;
        static final int TRANSACTION_GetIDDEVmbsam = 49;
        /**
         * Highest code in use; a new method needs an unused value here, a case in onTransact and a
         * Proxy method that sends it.
         */
        static final int TRANSACTION_GetIOerr = 98;
        static final int TRANSACTION_GetLibraryInfo = 97;
        static final int TRANSACTION_GetPnIdNum = 46;
        static final int TRANSACTION_GetQRCodeInfo = 23;
        static final int TRANSACTION_GetReceiptStrings = 54;
        static final int TRANSACTION_GetRefundRec = 41;
        static final int TRANSACTION_GetResourceInfo = 81;
        static final int TRANSACTION_GetServiceCounter = 80;
        static final int TRANSACTION_GetTaxRate = 47;
        static final int TRANSACTION_GetTaxes = 21;
        static final int TRANSACTION_GetVersionInfo = 72;
        static final int TRANSACTION_HardReboot = 15;
        /**
         * Lowest code. Binder reserves codes from FIRST_CALL_TRANSACTION (1) to
         * LAST_CALL_TRANSACTION for application calls, and INTERFACE_TRANSACTION lies outside that
         * range, so the switch handles both without a clash.
         */
        static final int TRANSACTION_InitPort = 1;
        static final int TRANSACTION_LoadImage = 96;
        static final int TRANSACTION_ModemReport = 91;
        static final int TRANSACTION_OpenDrawer = 75;
        static final int TRANSACTION_OpenFiscRec = 52;
        static final int TRANSACTION_OpenFiscRecNew = 53;
        static final int TRANSACTION_OpenNonFiscRec = 50;
        static final int TRANSACTION_OutputDocsInElectCopy = 87;
        static final int TRANSACTION_Payment = 57;
        static final int TRANSACTION_PaymentByCard = 70;
        static final int TRANSACTION_PrepareLogo = 30;
        static final int TRANSACTION_PrintAdditionalReport = 86;
        static final int TRANSACTION_PrintBarCode = 64;
        static final int TRANSACTION_PrintCopyFiscRec = 92;
        static final int TRANSACTION_PrintDayReport = 82;
        static final int TRANSACTION_PrintNonFiscalString = 95;
        static final int TRANSACTION_PrintPeriodicReportByDate = 83;
        static final int TRANSACTION_PrintPeriodicReportByNum = 84;
        static final int TRANSACTION_PrintReportsInOutDocs = 93;
        static final int TRANSACTION_PrintServiceReport = 76;
        static final int TRANSACTION_PrintText = 51;
        static final int TRANSACTION_PrintTotal = 61;
        static final int TRANSACTION_PrintZRepSrvInOut = 94;
        static final int TRANSACTION_ProgRegParams = 27;
        static final int TRANSACTION_ProgRegParamsNew = 28;
        static final int TRANSACTION_QRCodeInfo = 22;
        static final int TRANSACTION_ReadArticle = 26;
        static final int TRANSACTION_ReadDateTimeSec = 43;
        static final int TRANSACTION_ReadDept = 39;
        static final int TRANSACTION_ReadError = 12;
        static final int TRANSACTION_ReadOperator = 36;
        static final int TRANSACTION_ReadOutPars = 10;
        static final int TRANSACTION_ReadOutParsInd = 11;
        static final int TRANSACTION_ReadParamCount = 14;
        static final int TRANSACTION_ReadPayment = 34;
        static final int TRANSACTION_ReadRegParams = 29;
        static final int TRANSACTION_ReadStatBytes = 13;
        static final int TRANSACTION_ReceiptsSums = 89;
        static final int TRANSACTION_ReportBySoldItem = 85;
        static final int TRANSACTION_SelectDept = 63;
        static final int TRANSACTION_SellArticle = 55;
        static final int TRANSACTION_SendCmd = 9;
        static final int TRANSACTION_ServiceInOut1 = 62;
        static final int TRANSACTION_ServiceInOut2 = 69;
        static final int TRANSACTION_SetCommentsPar = 42;
        static final int TRANSACTION_SetConfig = 2;
        static final int TRANSACTION_SetDateTime = 16;
        static final int TRANSACTION_SetHeaderFooter = 18;
        static final int TRANSACTION_SetIDDEV = 4;
        static final int TRANSACTION_SetLogo = 37;
        static final int TRANSACTION_SetPassword = 3;
        static final int TRANSACTION_SetPaswords = 31;
        static final int TRANSACTION_SetRefundRec = 40;
        static final int TRANSACTION_SetServiceCounter = 79;
        static final int TRANSACTION_SetTaxes = 20;
        static final int TRANSACTION_SkipRows = 77;
        static final int TRANSACTION_WriteDept = 38;
        static final int TRANSACTION_WriteOperator = 35;
        static final int TRANSACTION_WritePayment = 33;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface find
            // it from the same process so asInterface can skip Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 判断Binder是否在本地可用，如果可用，就返回本地的接口实现；
         * 如果不可用，就返回一个远程服务的代理类Proxy。
         */
        public static IKriptonLib asInterface(IBinder obj) {
            // A null binder gives a null result rather than a Proxy, so callers must check the
            // return value.
            if (obj == null) {
                return null;
            }
            // The lookup returns the object registered by attachInterface only when the binder
            // lives in this process and carries the same descriptor; for a binder from another
            // process it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IKriptonLib)) {
                // Each call creates a new Proxy, so two asInterface calls on the same remote
                // binder give two distinct wrappers around one connection.
                return new Proxy(obj);
            }
            // Local case: calls go straight to the Stub subclass on the caller's own thread, with
            // no Parcel and no transaction code involved.
            return (IKriptonLib) iin;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so the object that implements the methods is also the
            // one handed to clients.
            return this;
        }

        /**
         * 该方法运行在Binder线程池，会根据code的不同而执行不同的case，调用对应的方法，
         * 并把方法的返回值写入reply。
         *
         * @param code  要调用的方法的事务编号
         * @param data  客户端传入的参数
         * @param reply 返回给客户端的结果
         * @param flags 0表示同步调用，1表示异步调用
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case follows one protocol: check the token, read the arguments in exactly the
            // order Proxy wrote them, call the implementation, write the no-exception header and
            // then the result, and return true so the caller's transact reports the code as
            // handled.
            switch (code) {
                // Framework query behind IBinder.getInterfaceDescriptor; the request carries no
                // token, so none is checked.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_InitPort:
                    // enforceInterface throws SecurityException when the request does not start
                    // with DESCRIPTOR, so the implementation is never reached for a mismatched
                    // client.
                    data.enforceInterface(DESCRIPTOR);
                    // All locals in a switch share one scope across every case, which is why each
                    // result has its own name (_result, _result1 and so on); a copied case needs a
                    // fresh name or it will not compile.
                    boolean _result = this.InitPort();
                    // The header must come before the result: Proxy calls readException before
                    // readInt, so writing them the other way round would make the client take the
                    // result for an exception code.
                    reply.writeNoException();
                    // The boolean goes out as 1 or 0; Proxy turns it back with != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                // One int follows the token and becomes TCPtype.
                case TRANSACTION_SetConfig:
                    data.enforceInterface(DESCRIPTOR);
                    // Declared here, this name stays in scope for every later case, so no later
                    // case can declare another _arg0.
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _result1 = this.SetConfig(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result1 ? 1 : 0);
                    return true;
                // One string follows the token; when the client sent null, readString yields null
                // and that null reaches the implementation.
                case TRANSACTION_SetPassword:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = this.SetPassword(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                // Same layout as SetPassword, one string, under a different code; if the two
                // constants were swapped, each request would reach the other method with no read
                // error to show it.
                case TRANSACTION_SetIDDEV:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result3 = this.SetIDDEV(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                // The port number is read inline as the call's only argument.
                case TRANSACTION_ConnectToDevice:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = this.ConnectToDevice(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                // No arguments follow the token; the implementation's boolean becomes 1 or 0.
                case TRANSACTION_BeginSendData:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result5 = this.BeginSendData();
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                // Same shape as BeginSendData; the Stub keeps no state between the two, so any
                // pairing between them is left to the implementation.
                case TRANSACTION_EndSendData:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result6 = this.EndSendData();
                    reply.writeNoException();
                    reply.writeInt(_result6 ? 1 : 0);
                    return true;
                // No arguments; the boolean result is encoded as 1 or 0.
                case TRANSACTION_DisConnectToDevice:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result7 = this.DisConnectToDevice();
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                // Reads P and then cmnd, the order Proxy.SendCmd writes them; the int result is
                // written as it is, so negative or large values reach the client unchanged.
                case TRANSACTION_SendCmd:
                    data.enforceInterface(DESCRIPTOR);
                    int _result8 = this.SendCmd(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result8);
                    return true;
                // writeString accepts null, so a null result reaches the client as null rather
                // than as an empty string.
                case TRANSACTION_ReadOutPars:
                    data.enforceInterface(DESCRIPTOR);
                    String _result9 = this.ReadOutPars();
                    reply.writeNoException();
                    reply.writeString(_result9);
                    return true;
                // Reads PrInd, then returns the implementation's string as it is, null included.
                case TRANSACTION_ReadOutParsInd:
                    data.enforceInterface(DESCRIPTOR);
                    String _result10 = this.ReadOutParsInd(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result10);
                    return true;
                // No arguments; the string result is written with writeString, null allowed.
                case TRANSACTION_ReadError:
                    data.enforceInterface(DESCRIPTOR);
                    String _result11 = this.ReadError();
                    reply.writeNoException();
                    reply.writeString(_result11);
                    return true;
                // Reads N as an int; the result goes out with writeByte to match Proxy's readByte,
                // so both ends must keep the byte type or the reply is misread.
                case TRANSACTION_ReadStatBytes:
                    data.enforceInterface(DESCRIPTOR);
                    byte _result12 = this.ReadStatBytes(data.readInt());
                    reply.writeNoException();
                    reply.writeByte(_result12);
                    return true;
                // No arguments; the int result is written unchanged.
                case TRANSACTION_ReadParamCount:
                    data.enforceInterface(DESCRIPTOR);
                    int _result13 = this.ReadParamCount();
                    reply.writeNoException();
                    reply.writeInt(_result13);
                    return true;
                // No arguments. The reply is written only after the implementation returns, so the
                // client stays blocked for as long as the call takes.
                case TRANSACTION_HardReboot:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result14 = this.HardReboot();
                    reply.writeNoException();
                    reply.writeInt(_result14 ? 1 : 0);
                    return true;
                // Java evaluates arguments left to right, so the first readString becomes dat and
                // the second becomes tim; that order is what keeps them matched to Proxy's writes.
                case TRANSACTION_SetDateTime:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result15 = this.SetDateTime(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result15 ? 1 : 0);
                    return true;
                // No arguments, and the reply carries only the boolean.
                case TRANSACTION_GetDateTime:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result16 = this.GetDateTime();
                    reply.writeNoException();
                    reply.writeInt(_result16 ? 1 : 0);
                    return true;
                // Reads int PrInd, string text and int HeFo; since a string sits between the two
                // ints, a change of order on either side would read string data as an int.
                case TRANSACTION_SetHeaderFooter:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result17 = this.SetHeaderFooter(data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                // Reads PrInd only; the reply again holds just the boolean.
                case TRANSACTION_GetHeaderFooter:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result18 = this.GetHeaderFooter(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result18 ? 1 : 0);
                    return true;
                // Five values typed int, int, string, string, int are bound to TG, TGrp, tn,
                // taxRate and taxPrin by position alone.
                case TRANSACTION_SetTaxes:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result19 = this.SetTaxes(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result19 ? 1 : 0);
                    return true;
                // Reads TG; the reply is the boolean only.
                case TRANSACTION_GetTaxes:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result20 = this.GetTaxes(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result20 ? 1 : 0);
                    return true;
                // Reads mode as an int, then str; either may be any value the client sent,
                // including a null str.
                case TRANSACTION_QRCodeInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result21 = this.QRCodeInfo(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result21 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_GetQRCodeInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result22 = this.GetQRCodeInfo();
                    reply.writeNoException();
                    reply.writeInt(_result22 ? 1 : 0);
                    return true;
                // Six reads typed int, string, int, int, int, string map to Qnt, uc, PosNumber,
                // PrNumber, TG and Ean; the three ints in a row are told apart only by position.
                case TRANSACTION_AddArticle:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result23 = this.AddArticle(data.readInt(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result23 ? 1 : 0);
                    return true;
                case TRANSACTION_AddArticleNew:
                    data.enforceInterface(DESCRIPTOR);
                    // The first six reads match AddArticle exactly, and Model and Serial follow as
                    // two more strings; code 25 must not be confused with code 24, because its
                    // first six values would parse the same way.
                    boolean _result24 = this.AddArticleNew(data.readInt(), data.readString(), data.readInt(), data.readInt(),
                            data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result24 ? 1 : 0);
                    return true;
                // Reads index as an int; the reply is the boolean only.
                case TRANSACTION_ReadArticle:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result25 = this.ReadArticle(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result25 ? 1 : 0);
                    return true;
                // Seven ints are read in the order logo, serv, op, tax, pay, dept, daf; since all
                // have one type, a reordering on either side would shift the values silently
                // instead of failing.
                case TRANSACTION_ProgRegParams:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result26 = this.ProgRegParams(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result26 ? 1 : 0);
                    return true;
                // Four ints named like the leading four of ProgRegParams; the two calls differ
                // only in code and length.
                case TRANSACTION_ProgRegParamsNew:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result27 = this.ProgRegParamsNew(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result27 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_ReadRegParams:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result28 = this.ReadRegParams();
                    reply.writeNoException();
                    reply.writeInt(_result28 ? 1 : 0);
                    return true;
                // Reads KodKvit and then path; path is only a string, with no file or descriptor
                // attached.
                case TRANSACTION_PrepareLogo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result29 = this.PrepareLogo(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result29 ? 1 : 0);
                    return true;
                // Reads PN and then pas; this is a different code and layout from SetPassword,
                // which carries only a string.
                case TRANSACTION_SetPaswords:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result30 = this.SetPaswords(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result30 ? 1 : 0);
                    return true;
                // Reads nom as the only argument.
                case TRANSACTION_DeleteOperator:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result31 = this.DeleteOperator(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result31 ? 1 : 0);
                    return true;
                // After nom and nazv come four ints, each turned back into a boolean with != 0, so
                // any nonzero value counts as true; for example 1, 0, 7, 0 becomes true, false,
                // true, false.
                case TRANSACTION_WritePayment:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result32 = this.WritePayment(data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result32 ? 1 : 0);
                    return true;
                // Reads nom; the reply is the boolean only.
                case TRANSACTION_ReadPayment:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result33 = this.ReadPayment(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result33 ? 1 : 0);
                    return true;
                // Reads nom, then pas and fi as two strings in that order; swapping the two string
                // writes in Proxy would swap them here without any error.
                case TRANSACTION_WriteOperator:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result34 = this.WriteOperator(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result34 ? 1 : 0);
                    return true;
                // Reads nom; the reply is the boolean only.
                case TRANSACTION_ReadOperator:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result35 = this.ReadOperator(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result35 ? 1 : 0);
                    return true;
                // Reads Rejim and then Blue, both ints.
                case TRANSACTION_SetLogo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result36 = this.SetLogo(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result36 ? 1 : 0);
                    return true;
                // Reads nom and then nazv.
                case TRANSACTION_WriteDept:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result37 = this.WriteDept(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result37 ? 1 : 0);
                    return true;
                // Reads nom; the reply is the boolean only.
                case TRANSACTION_ReadDept:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result38 = this.ReadDept(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result38 ? 1 : 0);
                    return true;
                // Reads N and then str.
                case TRANSACTION_SetRefundRec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result39 = this.SetRefundRec(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result39 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_GetRefundRec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result40 = this.GetRefundRec();
                    reply.writeNoException();
                    reply.writeInt(_result40 ? 1 : 0);
                    return true;
                // Reads mode as the only int.
                case TRANSACTION_SetCommentsPar:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result41 = this.SetCommentsPar(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result41 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_ReadDateTimeSec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result42 = this.ReadDateTimeSec();
                    reply.writeNoException();
                    reply.writeInt(_result42 ? 1 : 0);
                    return true;
                // No arguments; the reply is a boolean, not the number itself.
                case TRANSACTION_GetFactoryNum:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result43 = this.GetFactoryNum();
                    reply.writeNoException();
                    reply.writeInt(_result43 ? 1 : 0);
                    return true;
                // No arguments; the reply is a boolean only.
                case TRANSACTION_GetFiscalNum:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result44 = this.GetFiscalNum();
                    reply.writeNoException();
                    reply.writeInt(_result44 ? 1 : 0);
                    return true;
                // No arguments; the reply is a boolean only.
                case TRANSACTION_GetPnIdNum:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result45 = this.GetPnIdNum();
                    reply.writeNoException();
                    reply.writeInt(_result45 ? 1 : 0);
                    return true;
                // Reads nom; the reply is a boolean only.
                case TRANSACTION_GetTaxRate:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result46 = this.GetTaxRate(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result46 ? 1 : 0);
                    return true;
                // No arguments; the reply is a boolean only.
                case TRANSACTION_GetIDDEV:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result47 = this.GetIDDEV();
                    reply.writeNoException();
                    reply.writeInt(_result47 ? 1 : 0);
                    return true;
                // No arguments; the reply is a boolean only.
                case TRANSACTION_GetIDDEVmbsam:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result48 = this.GetIDDEVmbsam();
                    reply.writeNoException();
                    reply.writeInt(_result48 ? 1 : 0);
                    return true;
                // No arguments; the boolean result is encoded as 1 or 0.
                case TRANSACTION_OpenNonFiscRec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result49 = this.OpenNonFiscRec();
                    reply.writeNoException();
                    reply.writeInt(_result49 ? 1 : 0);
                    return true;
                // Reads one string, possibly null, and passes it on.
                case TRANSACTION_PrintText:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result50 = this.PrintText(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result50 ? 1 : 0);
                    return true;
                // Reads three ints in the order nom, a, b.
                case TRANSACTION_OpenFiscRec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result51 = this.OpenFiscRec(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result51 ? 1 : 0);
                    return true;
                // Reads four ints in the order POper, POsob, AutoDK, Model; Model is an int here,
                // unlike the string of the same name in AddArticleNew.
                case TRANSACTION_OpenFiscRecNew:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result52 = this.OpenFiscRecNew(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result52 ? 1 : 0);
                    return true;
                // Reads Nom; the reply is the boolean only.
                case TRANSACTION_GetReceiptStrings:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result53 = this.GetReceiptStrings(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result53 ? 1 : 0);
                    return true;
                // Reads Qnt as an int, then uc and art as strings.
                case TRANSACTION_SellArticle:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result54 = this.SellArticle(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result54 ? 1 : 0);
                    return true;
                // Reads TPl as the only int.
                case TRANSACTION_CloseReceipt:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result55 = this.CloseReceipt(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result55 ? 1 : 0);
                    return true;
                // Reads summa as an int and then OPl as a string.
                case TRANSACTION_Payment:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result56 = this.Payment(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result56 ? 1 : 0);
                    return true;
                // Reads Proc as a string; no numeric parsing happens on this side.
                case TRANSACTION_DiscPercentItem:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result57 = this.DiscPercentItem(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result57 ? 1 : 0);
                    return true;
                // Reads asum as a string and passes it through unparsed.
                case TRANSACTION_DiscAbsolutItem:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result58 = this.DiscAbsolutItem(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result58 ? 1 : 0);
                    return true;
                // Reads mode as the only int.
                case TRANSACTION_Cancelation:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result59 = this.Cancelation(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result59 ? 1 : 0);
                    return true;
                // Reads n as the only int.
                case TRANSACTION_PrintTotal:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result60 = this.PrintTotal(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result60 ? 1 : 0);
                    return true;
                // Reads sum as an int and then text.
                case TRANSACTION_ServiceInOut1:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result61 = this.ServiceInOut1(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result61 ? 1 : 0);
                    return true;
                // Reads nom as the only int.
                case TRANSACTION_SelectDept:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result62 = this.SelectDept(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result62 ? 1 : 0);
                    return true;
                case TRANSACTION_PrintBarCode:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads BCType, X and Y as ints, then an int turned into PrintCode with != 0,
                    // then Content; the boolean sits fourth, so it has to stay in that position on
                    // both sides.
                    boolean _result63 = this.PrintBarCode(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result63 ? 1 : 0);
                    return true;
                // Reads Proc as a string.
                case TRANSACTION_DiscPercentSbTot:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result64 = this.DiscPercentSbTot(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result64 ? 1 : 0);
                    return true;
                // Reads a single string, passed on as Proc.
                case TRANSACTION_DiscAbsolutSbTot:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result65 = this.DiscAbsolutSbTot(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result65 ? 1 : 0);
                    return true;
                // Reads Proc as a string.
                case TRANSACTION_DiscPercentTaxGrp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result66 = this.DiscPercentTaxGrp(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result66 ? 1 : 0);
                    return true;
                // Reads Proc as a string.
                case TRANSACTION_DiscAbsolutTaxGrp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result67 = this.DiscAbsolutTaxGrp(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result67 ? 1 : 0);
                    return true;
                // Same reads as ServiceInOut1, int then string, under code 69.
                case TRANSACTION_ServiceInOut2:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result68 = this.ServiceInOut2(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result68 ? 1 : 0);
                    return true;
                // Reads summa as an int, then OPl and CardInfo as strings.
                case TRANSACTION_PaymentByCard:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result69 = this.PaymentByCard(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result69 ? 1 : 0);
                    return true;
                // Reads Prot as the only int.
                case TRANSACTION_ChangeProtokol:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result70 = this.ChangeProtokol(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result70 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_GetVersionInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result71 = this.GetVersionInfo();
                    reply.writeNoException();
                    reply.writeInt(_result71 ? 1 : 0);
                    return true;
                // Reads Left and Mode as ints, then str.
                case TRANSACTION_DisplayOut:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result72 = this.DisplayOut(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result72 ? 1 : 0);
                    return true;
                // Reads Mode as the only int.
                case TRANSACTION_Beep:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result73 = this.Beep(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result73 ? 1 : 0);
                    return true;
                // No arguments; the boolean result is encoded as 1 or 0.
                case TRANSACTION_OpenDrawer:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result74 = this.OpenDrawer();
                    reply.writeNoException();
                    reply.writeInt(_result74 ? 1 : 0);
                    return true;
                // Reads TypeRep as the only int.
                case TRANSACTION_PrintServiceReport:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result75 = this.PrintServiceReport(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result75 ? 1 : 0);
                    return true;
                // Reads n as the only int.
                case TRANSACTION_SkipRows:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result76 = this.SkipRows(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result76 ? 1 : 0);
                    return true;
                // No arguments; the boolean result is encoded as 1 or 0.
                case TRANSACTION_CutReceipt:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result77 = this.CutReceipt();
                    reply.writeNoException();
                    reply.writeInt(_result77 ? 1 : 0);
                    return true;
                // Reads Numb and then Val.
                case TRANSACTION_SetServiceCounter:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result78 = this.SetServiceCounter(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result78 ? 1 : 0);
                    return true;
                // Reads Numb; the reply is the boolean only.
                case TRANSACTION_GetServiceCounter:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result79 = this.GetServiceCounter(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result79 ? 1 : 0);
                    return true;
                // No arguments; the reply is the boolean only.
                case TRANSACTION_GetResourceInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result80 = this.GetResourceInfo();
                    reply.writeNoException();
                    reply.writeInt(_result80 ? 1 : 0);
                    return true;
                // Reads Type as the only int.
                case TRANSACTION_PrintDayReport:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result81 = this.PrintDayReport(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result81 ? 1 : 0);
                    return true;
                // Reads DateN and DateK as strings, then Type as an int; no date format is checked
                // here.
                case TRANSACTION_PrintPeriodicReportByDate:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result82 = this.PrintPeriodicReportByDate(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result82 ? 1 : 0);
                    return true;
                // Reads Numb1, Numb2 and Type as three ints.
                case TRANSACTION_PrintPeriodicReportByNum:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result83 = this.PrintPeriodicReportByNum(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result83 ? 1 : 0);
                    return true;
                // Reads a and then NumbDel.
                case TRANSACTION_ReportBySoldItem:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result84 = this.ReportBySoldItem(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result84 ? 1 : 0);
                    return true;
                // Reads Type as the only int.
                case TRANSACTION_PrintAdditionalReport:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result85 = this.PrintAdditionalReport(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result85 ? 1 : 0);
                    return true;
                // Reads NumbDoc, Bank and DateDoc as three ints.
                case TRANSACTION_OutputDocsInElectCopy:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result86 = this.OutputDocsInElectCopy(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result86 ? 1 : 0);
                    return true;
                // Reads Numb1, Numb2 and DateDoc as three ints; the reply is the boolean only.
                case TRANSACTION_DaySums:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result87 = this.DaySums(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result87 ? 1 : 0);
                    return true;
                // Reads Numb1 and Numb2; the reply is the boolean only.
                case TRANSACTION_ReceiptsSums:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result88 = this.ReceiptsSums(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result88 ? 1 : 0);
                    return true;
                // Reads Numb; the reply is the boolean only.
                case TRANSACTION_DayCounters:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result89 = this.DayCounters(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result89 ? 1 : 0);
                    return true;
                // Reads REPtype as the only int.
                case TRANSACTION_ModemReport:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result90 = this.ModemReport(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result90 ? 1 : 0);
                    return true;
                // Reads REPtype and then FileNbr.
                case TRANSACTION_PrintCopyFiscRec:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result91 = this.PrintCopyFiscRec(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result91 ? 1 : 0);
                    return true;
                // Reads Type as the only int.
                case TRANSACTION_PrintReportsInOutDocs:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result92 = this.PrintReportsInOutDocs(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result92 ? 1 : 0);
                    return true;
                // Reads NumbStart, DateStart and TypeDrukDoc as three ints.
                case TRANSACTION_PrintZRepSrvInOut:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result93 = this.PrintZRepSrvInOut(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result93 ? 1 : 0);
                    return true;
                // Reads four strings in the order str1 to str4; any of them may be null.
                case TRANSACTION_PrintNonFiscalString:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result94 = this.PrintNonFiscalString(data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result94 ? 1 : 0);
                    return true;
                // Reads Type as an int and then Image as one string.
                case TRANSACTION_LoadImage:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result95 = this.LoadImage(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result95 ? 1 : 0);
                    return true;
                // No arguments; the string result is written as it is, null included.
                case TRANSACTION_GetLibraryInfo:
                    data.enforceInterface(DESCRIPTOR);
                    String _result96 = this.GetLibraryInfo();
                    reply.writeNoException();
                    reply.writeString(_result96);
                    return true;
                // No arguments; the int result is written unchanged.
                case TRANSACTION_GetIOerr:
                    data.enforceInterface(DESCRIPTOR);
                    int _result97 = this.GetIOerr();
                    reply.writeNoException();
                    reply.writeInt(_result97);
                    return true;
            }
            // Codes with no case here go to Binder.onTransact, which handles a few framework codes
            // and returns false for the rest; that false is what makes a Proxy's transact report
            // the code as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 远程服务的代理类(客户端)，通过mRemote.transact把调用转发到服务端。
         */
        private static class Proxy implements IKriptonLib {
            /**
             * Static, so one fallback serves every Proxy instance; the shown code sets it only in
             * Stub.setDefaultImpl and reads it through Stub.getDefaultImpl.
             */
            public static IKriptonLib sDefaultImpl;
            /**
             * The binder every call goes through; it is fixed at construction and never replaced.
             */
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, not this Proxy, so passing the result to asInterface
                // again yields a new Proxy around the same binder.
                return mRemote;
            }

            // 关联代理对象<-->远程服务
            Proxy(IBinder remote) {
                // No null check here; asInterface constructs a Proxy only after rejecting a null
                // binder.
                mRemote = remote;
            }

            /**
             * 获取Binder中的接口描述名称
             */
            public String getInterfaceDescriptor() {
                // The same value that onTransact returns for INTERFACE_TRANSACTION, available
                // locally without a round trip.
                return DESCRIPTOR;
            }

            /**
             * Unlike the other Proxy methods, this one returns from inside the try. The finally
             * block still runs on that path, so both parcels are recycled either way.
             */
            @Override
            public boolean InitPort() throws RemoteException {
                // Parcels come from a shared pool and must go back through recycle; the finally
                // block does that on every exit, including exceptions from transact or
                // readException.
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                boolean result = false;
                try {
                    // The token has to come first: the Stub's enforceInterface reads it before any
                    // argument and rejects the call if it differs.
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 通过mRemote.transact调用远程服务中Stub的onTransact，执行具体的远程方法
                    boolean _status = mRemote.transact(Stub.TRANSACTION_InitPort, netWorkIn, netWorkOut, 0);
                    // transact returns false when the remote onTransact did not handle the code;
                    // when no default is installed, the method goes on to read the reply as usual.
                    if (!_status && Stub.getDefaultImpl() != null) {// 远程未处理且存在默认实现时，交给默认实现
                        return Stub.getDefaultImpl().InitPort();
                    }
                    // Rethrows an exception the service side marshalled into the reply in place of
                    // the no-exception header; the result is read only when this returns normally.
                    netWorkOut.readException();
                    // The Stub writes 1 or 0, and any nonzero value is taken as true.
                    result = netWorkOut.readInt() != 0;
                    return result;
                } finally {
                    // Both parcels go back to the pool here, so neither may be touched afterwards.
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
            }

            /**
             * Writes TCPtype after the token. The return comes after the finally block, so result
             * is read from the reply before the parcels are recycled, and the initial false is
             * replaced on every normal path.
             */
            @Override
            public boolean SetConfig(int TCPtype) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(TCPtype);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetConfig, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetConfig(TCPtype);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * pas is written with writeString, which accepts null; the Stub then passes that null
             * on to the implementation.
             */
            @Override
            public boolean SetPassword(String pas) throws RemoteException {
                boolean result = false;

                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(pas);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetPassword, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetPassword(pas);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }


            /**
             * One string under code 4, the same wire shape as SetPassword; only the transaction
             * code tells the two apart.
             */
            @Override
            public boolean SetIDDEV(String id) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(id);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetIDDEV, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetIDDEV(id);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * portNum goes out as the single int; transact blocks until the service has run
             * ConnectToDevice and written its reply.
             */
            @Override
            public boolean ConnectToDevice(int portNum) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(portNum);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ConnectToDevice, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ConnectToDevice(portNum);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only, no arguments; the boolean comes back as 1 or 0.
             */
            @Override
            public boolean BeginSendData() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_BeginSendData, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().BeginSendData();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only. Proxy holds no state, so nothing here checks that BeginSendData came
             * first.
             */
            @Override
            public boolean EndSendData() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_EndSendData, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().EndSendData();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only; this call does not release mRemote or change the Proxy in any way.
             */
            @Override
            public boolean DisConnectToDevice() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DisConnectToDevice, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DisConnectToDevice();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes P and then cmnd; the reply is read with readInt and returned as it is, so a
             * service result of 3 reaches the caller as 3, not as true.
             */
            @Override
            public int SendCmd(int P, String cmnd) throws RemoteException {
                int result = 0;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(P);
                    // 写入参数
                    netWorkIn.writeString(cmnd);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SendCmd, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SendCmd(P, cmnd);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * result starts as "" but is replaced by readString, which yields null when the
             * service wrote null, so callers should expect null as well as text.
             */
            @Override
            public String ReadOutPars() throws RemoteException {
                String result = "";
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadOutPars, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadOutPars();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readString();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends PrInd; the string result is handled as in ReadOutPars, so null is possible.
             */
            @Override
            public String ReadOutParsInd(int PrInd) throws RemoteException {
                String result = "";
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(PrInd);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadOutParsInd, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadOutParsInd(PrInd);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readString();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * No arguments; returns the reply's string, null included, or the fallback's answer
             * when the code went unhandled and a default is installed.
             */
            @Override
            public String ReadError() throws RemoteException {
                String result = "";
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadError, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadError();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readString();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends N and reads one byte. Java bytes are signed, so a value above 127 arrives
             * negative and needs & 0xFF to be read as 0 to 255; for example -56 & 0xFF is 200.
             */
            @Override
            public byte ReadStatBytes(int N) throws RemoteException {
                byte result = 0;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(N);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadStatBytes, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadStatBytes(N);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readByte();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only; the reply int is returned as it is.
             */
            @Override
            public int ReadParamCount() throws RemoteException {
                int result = 0;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadParamCount, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadParamCount();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only. If the service process dies during the call, transact throws
             * DeadObjectException, a RemoteException, and the finally block still recycles both
             * parcels.
             */
            @Override
            public boolean HardReboot() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_HardReboot, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().HardReboot();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes dat before tim; the Stub's left-to-right readString calls depend on that
             * order.
             */
            @Override
            public boolean SetDateTime(String dat, String tim) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(dat);
                    // 写入参数
                    netWorkIn.writeString(tim);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetDateTime, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetDateTime(dat, tim);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only; the only value returned is the boolean.
             */
            @Override
            public boolean GetDateTime() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetDateTime, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetDateTime();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes PrInd, text and HeFo as int, string, int, the exact sequence the Stub case
             * reads.
             */
            @Override
            public boolean SetHeaderFooter(int PrInd, String text, int HeFo) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(PrInd);
                    // 写入参数
                    netWorkIn.writeString(text);
                    // 写入参数
                    netWorkIn.writeInt(HeFo);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetHeaderFooter, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetHeaderFooter(PrInd, text, HeFo);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends PrInd; the boolean is the only thing read back.
             */
            @Override
            public boolean GetHeaderFooter(int PrInd) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(PrInd);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetHeaderFooter, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetHeaderFooter(PrInd);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes TG, TGrp, tn, taxRate and taxPrin; taxRate is a String, so any number
             * formatting is left to the caller.
             */
            @Override
            public boolean SetTaxes(int TG, int TGrp, String tn, String taxRate, int taxPrin) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(TG);
                    // 写入参数
                    netWorkIn.writeInt(TGrp);
                    // 写入参数
                    netWorkIn.writeString(tn);
                    // 写入参数
                    netWorkIn.writeString(taxRate);
                    // 写入参数
                    netWorkIn.writeInt(taxPrin);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetTaxes, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetTaxes(TG, TGrp, tn, taxRate, taxPrin);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends TG under code 21; only the boolean is read back.
             */
            @Override
            public boolean GetTaxes(int TG) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(TG);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetTaxes, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetTaxes(TG);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes mode and then str; a null str is allowed by writeString.
             */
            @Override
            public boolean QRCodeInfo(int mode, String str) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(mode);
                    // 写入参数
                    netWorkIn.writeString(str);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_QRCodeInfo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().QRCodeInfo(mode, str);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 23; only the boolean comes back.
             */
            @Override
            public boolean GetQRCodeInfo() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetQRCodeInfo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetQRCodeInfo();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Qnt, uc, PosNumber, PrNumber, TG and Ean. For example AddArticle(2, "a", 5,
             * 7, 1, "b") puts 2, "a", 5, 7, 1, "b" into the parcel after the token, in that order.
             */
            @Override
            public boolean AddArticle(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Qnt);
                    // 写入参数
                    netWorkIn.writeString(uc);
                    // 写入参数
                    netWorkIn.writeInt(PosNumber);
                    // 写入参数
                    netWorkIn.writeInt(PrNumber);
                    // 写入参数
                    netWorkIn.writeInt(TG);
                    // 写入参数
                    netWorkIn.writeString(Ean);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_AddArticle, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().AddArticle(Qnt, uc, PosNumber, PrNumber, TG, Ean);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes the six AddArticle values and then Model and Serial; when the code goes
             * unhandled, the fallback receives all eight arguments unchanged.
             */
            @Override
            public boolean AddArticleNew(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean, String Model, String Serial) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Qnt);
                    // 写入参数
                    netWorkIn.writeString(uc);
                    // 写入参数
                    netWorkIn.writeInt(PosNumber);
                    // 写入参数
                    netWorkIn.writeInt(PrNumber);
                    // 写入参数
                    netWorkIn.writeInt(TG);
                    // 写入参数
                    netWorkIn.writeString(Ean);
                    // 写入参数
                    netWorkIn.writeString(Model);
                    // 写入参数
                    netWorkIn.writeString(Serial);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_AddArticleNew, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().AddArticleNew(Qnt, uc, PosNumber, PrNumber, TG, Ean, Model, Serial);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends index as the only int; the boolean reply is decoded with != 0.
             */
            @Override
            public boolean ReadArticle(int index) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(index);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadArticle, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadArticle(index);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Seven ints are written in declaration order; nothing on this side checks their
             * ranges.
             */
            @Override
            public boolean ProgRegParams(int logo, int serv, int op, int tax, int pay, int dept, int daf) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(logo);
                    // 写入参数
                    netWorkIn.writeInt(serv);
                    // 写入参数
                    netWorkIn.writeInt(op);
                    // 写入参数
                    netWorkIn.writeInt(tax);
                    // 写入参数
                    netWorkIn.writeInt(pay);
                    // 写入参数
                    netWorkIn.writeInt(dept);
                    // 写入参数
                    netWorkIn.writeInt(daf);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ProgRegParams, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ProgRegParams(logo, serv, op, tax, pay, dept, daf);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes logo, serv, op and tax, the same leading four as ProgRegParams, under its own
             * code 28.
             */
            @Override
            public boolean ProgRegParamsNew(int logo, int serv, int op, int tax) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(logo);
                    // 写入参数
                    netWorkIn.writeInt(serv);
                    // 写入参数
                    netWorkIn.writeInt(op);
                    // 写入参数
                    netWorkIn.writeInt(tax);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ProgRegParamsNew, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ProgRegParamsNew(logo, serv, op, tax);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 29; the boolean reply is decoded with != 0.
             */
            @Override
            public boolean ReadRegParams() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadRegParams, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadRegParams();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends KodKvit and path; path crosses as a plain string, with no file or descriptor
             * sent along.
             */
            @Override
            public boolean PrepareLogo(int KodKvit, String path) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(KodKvit);
                    // 写入参数
                    netWorkIn.writeString(path);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrepareLogo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrepareLogo(KodKvit, path);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes PN and then pas under code 31, a different request from SetPassword's code 3.
             */
            @Override
            public boolean SetPaswords(int PN, String pas) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(PN);
                    // 写入参数
                    netWorkIn.writeString(pas);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetPaswords, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetPaswords(PN, pas);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom as the only int under code 32.
             */
            @Override
            public boolean DeleteOperator(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DeleteOperator, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DeleteOperator(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Each of the booleans a to d becomes 1 or 0; for example (3, name, true, false, true,
             * false) is written as 3, name, 1, 0, 1, 0.
             */
            @Override
            public boolean WritePayment(int nom, String nazv, boolean a, boolean b, boolean c, boolean d) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 写入参数
                    netWorkIn.writeString(nazv);
                    // 写入参数
                    netWorkIn.writeInt(a ? 1 : 0);
                    // 写入参数
                    netWorkIn.writeInt(b ? 1 : 0);
                    // 写入参数
                    netWorkIn.writeInt(c ? 1 : 0);
                    // 写入参数
                    netWorkIn.writeInt(d ? 1 : 0);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_WritePayment, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().WritePayment(nom, nazv, a, b, c, d);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom under code 34; only the boolean is read back.
             */
            @Override
            public boolean ReadPayment(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadPayment, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadPayment(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes nom, then pas and fi in that order; the Stub binds the two strings by
             * position alone.
             */
            @Override
            public boolean WriteOperator(int nom, String pas, String fi) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 写入参数
                    netWorkIn.writeString(pas);
                    // 写入参数
                    netWorkIn.writeString(fi);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_WriteOperator, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().WriteOperator(nom, pas, fi);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom under code 36; only the boolean is read back.
             */
            @Override
            public boolean ReadOperator(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadOperator, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadOperator(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Rejim and then Blue as two ints under code 37.
             */
            @Override
            public boolean SetLogo(int Rejim, int Blue) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Rejim);
                    // 写入参数
                    netWorkIn.writeInt(Blue);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetLogo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetLogo(Rejim, Blue);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes nom and then nazv under code 38.
             */
            @Override
            public boolean WriteDept(int nom, String nazv) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 写入参数
                    netWorkIn.writeString(nazv);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_WriteDept, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().WriteDept(nom, nazv);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom under code 39; only the boolean is read back.
             */
            @Override
            public boolean ReadDept(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadDept, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadDept(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes N and then str under code 40.
             */
            @Override
            public boolean SetRefundRec(int N, String str) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(N);
                    // 写入参数
                    netWorkIn.writeString(str);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetRefundRec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetRefundRec(N, str);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 41; only the boolean comes back.
             */
            @Override
            public boolean GetRefundRec() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetRefundRec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetRefundRec();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends mode as the only int under code 42.
             */
            @Override
            public boolean SetCommentsPar(int mode) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(mode);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetCommentsPar, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetCommentsPar(mode);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 43; only the boolean comes back.
             */
            @Override
            public boolean ReadDateTimeSec() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReadDateTimeSec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReadDateTimeSec();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 44; the result is a boolean, not the number the name refers
             * to.
             */
            @Override
            public boolean GetFactoryNum() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetFactoryNum, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetFactoryNum();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 45; only the boolean comes back.
             */
            @Override
            public boolean GetFiscalNum() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetFiscalNum, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetFiscalNum();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 46; only the boolean comes back.
             */
            @Override
            public boolean GetPnIdNum() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetPnIdNum, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetPnIdNum();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom under code 47; only the boolean comes back.
             */
            @Override
            public boolean GetTaxRate(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetTaxRate, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetTaxRate(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 48; only the boolean comes back.
             */
            @Override
            public boolean GetIDDEV() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetIDDEV, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetIDDEV();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 49; only the boolean comes back.
             */
            @Override
            public boolean GetIDDEVmbsam() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetIDDEVmbsam, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetIDDEVmbsam();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 50; the boolean reply is decoded with != 0.
             */
            @Override
            public boolean OpenNonFiscRec() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_OpenNonFiscRec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().OpenNonFiscRec();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends text as one string, which may be null.
             */
            @Override
            public boolean PrintText(String text) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(text);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintText, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintText(text);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes nom, a and b as three ints under code 52.
             */
            @Override
            public boolean OpenFiscRec(int nom, int a, int b) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 写入参数
                    netWorkIn.writeInt(a);
                    // 写入参数
                    netWorkIn.writeInt(b);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_OpenFiscRec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().OpenFiscRec(nom, a, b);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes POper, POsob, AutoDK and Model as four ints under code 53.
             */
            @Override
            public boolean OpenFiscRecNew(int POper, int POsob, int AutoDK, int Model) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(POper);
                    // 写入参数
                    netWorkIn.writeInt(POsob);
                    // 写入参数
                    netWorkIn.writeInt(AutoDK);
                    // 写入参数
                    netWorkIn.writeInt(Model);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_OpenFiscRecNew, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().OpenFiscRecNew(POper, POsob, AutoDK, Model);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Nom under code 54; only the boolean comes back.
             */
            @Override
            public boolean GetReceiptStrings(int Nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetReceiptStrings, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetReceiptStrings(Nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Qnt, then uc and art as strings under code 55.
             */
            @Override
            public boolean SellArticle(int Qnt, String uc, String art) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Qnt);
                    // 写入参数
                    netWorkIn.writeString(uc);
                    // 写入参数
                    netWorkIn.writeString(art);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SellArticle, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SellArticle(Qnt, uc, art);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends TPl as the only int under code 56.
             */
            @Override
            public boolean CloseReceipt(int TPl) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(TPl);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_CloseReceipt, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().CloseReceipt(TPl);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * summa crosses as an int, so it carries whole units of whatever scale the caller and
             * service agree on; OPl follows as a string.
             */
            @Override
            public boolean Payment(int summa, String OPl) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(summa);
                    // 写入参数
                    netWorkIn.writeString(OPl);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_Payment, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().Payment(summa, OPl);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Proc is sent as text, and no parsing or validation happens on this side.
             */
            @Override
            public boolean DiscPercentItem(String Proc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(Proc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscPercentItem, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscPercentItem(Proc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * asum is sent as text under code 59, unparsed.
             */
            @Override
            public boolean DiscAbsolutItem(String asum) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(asum);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscAbsolutItem, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscAbsolutItem(asum);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends mode as the only int under code 60.
             */
            @Override
            public boolean Cancelation(int mode) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(mode);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_Cancelation, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().Cancelation(mode);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends n as the only int under code 61.
             */
            @Override
            public boolean PrintTotal(int n) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(n);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintTotal, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintTotal(n);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes sum and then text under code 62.
             */
            @Override
            public boolean ServiceInOut1(int sum, String text) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(sum);
                    // 写入参数
                    netWorkIn.writeString(text);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ServiceInOut1, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ServiceInOut1(sum, text);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends nom as the only int under code 63.
             */
            @Override
            public boolean SelectDept(int nom) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(nom);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SelectDept, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SelectDept(nom);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes BCType, X and Y, then PrintCode as 1 or 0, then Content; the Stub turns the
             * fourth value back into a boolean with != 0.
             */
            @Override
            public boolean PrintBarCode(int BCType, int X, int Y, boolean PrintCode, String Content) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(BCType);
                    // 写入参数
                    netWorkIn.writeInt(X);
                    // 写入参数
                    netWorkIn.writeInt(Y);
                    // 写入参数
                    netWorkIn.writeInt(PrintCode ? 1 : 0);
                    // 写入参数
                    netWorkIn.writeString(Content);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintBarCode, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintBarCode(BCType, X, Y, PrintCode, Content);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Proc as text under code 65.
             */
            @Override
            public boolean DiscPercentSbTot(String Proc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(Proc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscPercentSbTot, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscPercentSbTot(Proc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends its one string under code 66; the parameter is named Proc, as in the percent
             * variant.
             */
            @Override
            public boolean DiscAbsolutSbTot(String Proc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(Proc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscAbsolutSbTot, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscAbsolutSbTot(Proc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Proc as text under code 67.
             */
            @Override
            public boolean DiscPercentTaxGrp(String Proc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(Proc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscPercentTaxGrp, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscPercentTaxGrp(Proc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Proc as text under code 68.
             */
            @Override
            public boolean DiscAbsolutTaxGrp(String Proc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(Proc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DiscAbsolutTaxGrp, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DiscAbsolutTaxGrp(Proc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes sum and then text, the same layout as ServiceInOut1 but under code 69.
             */
            @Override
            public boolean ServiceInOut2(int sum, String text) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(sum);
                    // 写入参数
                    netWorkIn.writeString(text);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ServiceInOut2, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ServiceInOut2(sum, text);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes summa, then OPl and CardInfo as strings under code 70.
             */
            @Override
            public boolean PaymentByCard(int summa, String OPl, String CardInfo) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(summa);
                    // 写入参数
                    netWorkIn.writeString(OPl);
                    // 写入参数
                    netWorkIn.writeString(CardInfo);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PaymentByCard, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PaymentByCard(summa, OPl, CardInfo);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Prot as the only int under code 71.
             */
            @Override
            public boolean ChangeProtokol(int Prot) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Prot);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ChangeProtokol, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ChangeProtokol(Prot);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 72; the reply is a boolean, not version text.
             */
            @Override
            public boolean GetVersionInfo() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetVersionInfo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetVersionInfo();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Left and Mode as ints, then str, under code 73.
             */
            @Override
            public boolean DisplayOut(int Left, int Mode, String str) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Left);
                    // 写入参数
                    netWorkIn.writeInt(Mode);
                    // 写入参数
                    netWorkIn.writeString(str);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DisplayOut, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DisplayOut(Left, Mode, str);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Mode as the only int under code 74.
             */
            @Override
            public boolean Beep(int Mode) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Mode);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_Beep, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().Beep(Mode);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 75; the boolean reply is decoded with != 0.
             */
            @Override
            public boolean OpenDrawer() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_OpenDrawer, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().OpenDrawer();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends TypeRep as the only int under code 76.
             */
            @Override
            public boolean PrintServiceReport(int TypeRep) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(TypeRep);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintServiceReport, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintServiceReport(TypeRep);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends n as the only int under code 77.
             */
            @Override
            public boolean SkipRows(int n) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(n);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SkipRows, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SkipRows(n);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 78; the boolean reply is decoded with != 0.
             */
            @Override
            public boolean CutReceipt() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_CutReceipt, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().CutReceipt();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Numb and then Val under code 79.
             */
            @Override
            public boolean SetServiceCounter(int Numb, int Val) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb);
                    // 写入参数
                    netWorkIn.writeInt(Val);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_SetServiceCounter, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().SetServiceCounter(Numb, Val);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Numb under code 80; the counter's value is not returned, only the boolean.
             */
            @Override
            public boolean GetServiceCounter(int Numb) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetServiceCounter, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetServiceCounter(Numb);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 81; only the boolean comes back.
             */
            @Override
            public boolean GetResourceInfo() throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetResourceInfo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetResourceInfo();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Type as the only int under code 82.
             */
            @Override
            public boolean PrintDayReport(int Type) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintDayReport, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintDayReport(Type);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * DateN and DateK go as strings, so their format is a contract between caller and
             * service that this code never checks; Type follows as an int.
             */
            @Override
            public boolean PrintPeriodicReportByDate(String DateN, String DateK, int Type) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(DateN);
                    // 写入参数
                    netWorkIn.writeString(DateK);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintPeriodicReportByDate, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintPeriodicReportByDate(DateN, DateK, Type);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Numb1, Numb2 and Type as three ints under code 84.
             */
            @Override
            public boolean PrintPeriodicReportByNum(int Numb1, int Numb2, int Type) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb1);
                    // 写入参数
                    netWorkIn.writeInt(Numb2);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintPeriodicReportByNum, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintPeriodicReportByNum(Numb1, Numb2, Type);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes a and then NumbDel under code 85.
             */
            @Override
            public boolean ReportBySoldItem(int a, int NumbDel) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(a);
                    // 写入参数
                    netWorkIn.writeInt(NumbDel);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReportBySoldItem, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReportBySoldItem(a, NumbDel);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Type as the only int under code 86.
             */
            @Override
            public boolean PrintAdditionalReport(int Type) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintAdditionalReport, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintAdditionalReport(Type);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes NumbDoc, Bank and DateDoc as three ints under code 87.
             */
            @Override
            public boolean OutputDocsInElectCopy(int NumbDoc, int Bank, int DateDoc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(NumbDoc);
                    // 写入参数
                    netWorkIn.writeInt(Bank);
                    // 写入参数
                    netWorkIn.writeInt(DateDoc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_OutputDocsInElectCopy, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().OutputDocsInElectCopy(NumbDoc, Bank, DateDoc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Numb1, Numb2 and DateDoc under code 88; only the boolean comes back.
             */
            @Override
            public boolean DaySums(int Numb1, int Numb2, int DateDoc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb1);
                    // 写入参数
                    netWorkIn.writeInt(Numb2);
                    // 写入参数
                    netWorkIn.writeInt(DateDoc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DaySums, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DaySums(Numb1, Numb2, DateDoc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes Numb1 and Numb2 under code 89; only the boolean comes back.
             */
            @Override
            public boolean ReceiptsSums(int Numb1, int Numb2) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb1);
                    // 写入参数
                    netWorkIn.writeInt(Numb2);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ReceiptsSums, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ReceiptsSums(Numb1, Numb2);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Numb under code 90; only the boolean comes back.
             */
            @Override
            public boolean DayCounters(int Numb) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Numb);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_DayCounters, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().DayCounters(Numb);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends REPtype as the only int under code 91.
             */
            @Override
            public boolean ModemReport(int REPtype) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(REPtype);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_ModemReport, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ModemReport(REPtype);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes REPtype and then FileNbr under code 92.
             */
            @Override
            public boolean PrintCopyFiscRec(int REPtype, int FileNbr) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(REPtype);
                    // 写入参数
                    netWorkIn.writeInt(FileNbr);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintCopyFiscRec, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintCopyFiscRec(REPtype, FileNbr);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Sends Type as the only int under code 93.
             */
            @Override
            public boolean PrintReportsInOutDocs(int Type) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintReportsInOutDocs, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintReportsInOutDocs(Type);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes NumbStart, DateStart and TypeDrukDoc as three ints under code 94.
             */
            @Override
            public boolean PrintZRepSrvInOut(int NumbStart, int DateStart, int TypeDrukDoc) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(NumbStart);
                    // 写入参数
                    netWorkIn.writeInt(DateStart);
                    // 写入参数
                    netWorkIn.writeInt(TypeDrukDoc);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintZRepSrvInOut, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintZRepSrvInOut(NumbStart, DateStart, TypeDrukDoc);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Writes the four strings in the order str1 to str4; any of them may be null.
             */
            @Override
            public boolean PrintNonFiscalString(String str1, String str2, String str3, String str4) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeString(str1);
                    // 写入参数
                    netWorkIn.writeString(str2);
                    // 写入参数
                    netWorkIn.writeString(str3);
                    // 写入参数
                    netWorkIn.writeString(str4);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_PrintNonFiscalString, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().PrintNonFiscalString(str1, str2, str3, str4);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Image crosses as one string inside a single transaction; Binder transactions have a
             * limited buffer, so a very large string can make transact throw
             * TransactionTooLargeException.
             */
            @Override
            public boolean LoadImage(int Type, String Image) throws RemoteException {
                boolean result = false;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 写入参数
                    netWorkIn.writeInt(Type);
                    // 写入参数
                    netWorkIn.writeString(Image);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_LoadImage, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().LoadImage(Type, Image);
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt() != 0;
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 97; result starts as "" but takes the reply's string, null
             * included.
             */
            @Override
            public String GetLibraryInfo() throws RemoteException {
                String result = "";
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetLibraryInfo, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetLibraryInfo();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readString();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }

            /**
             * Token only under code 98, the highest code; the reply int is returned unchanged.
             */
            @Override
            public int GetIOerr() throws RemoteException {
                int result = 0;
                Parcel netWorkIn = Parcel.obtain();
                Parcel netWorkOut = Parcel.obtain();
                try {
                    netWorkIn.writeInterfaceToken(Stub.DESCRIPTOR);
                    // 远程开始执行
                    boolean _transactSuccess = mRemote.transact(Stub.TRANSACTION_GetIOerr, netWorkIn, netWorkOut, 0);
                    // 远程未处理且存在默认实现时，交给默认实现
                    if (!_transactSuccess && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().GetIOerr();
                    }
                    // 检测远程是否异常
                    netWorkOut.readException();
                    // 获取结果
                    result = netWorkOut.readInt();
                } finally {
                    netWorkOut.recycle();
                    netWorkIn.recycle();
                }
                return result;
            }
        }

        public static IKriptonLib getDefaultImpl() {
            // Every Proxy method reads this only after transact reports the code unhandled; it
            // stays null until setDefaultImpl succeeds.
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Installs the fallback once. For example, setDefaultImpl(null) returns false and changes
         * nothing, then setDefaultImpl(new Default()) returns true, and any call after that
         * throws, so the fallback cannot be replaced or cleared through this method.
         */
        public static boolean setDefaultImpl(IKriptonLib impl) {
            // A non-null value blocks every later call, even one passing the same object.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null argument is ignored and reported as false, which leaves the slot open for a
            // later call.
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    /**
     * 默认实现：所有方法都返回false、0或null。
     */
    class Default implements IKriptonLib {
        /**
         * Holds no state and reaches no device; nothing in the shown code installs it, so it acts
         * as the Proxy fallback only after being passed to Stub.setDefaultImpl.
         */
        @Override
        public boolean AddArticle(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean) throws RemoteException {
            return false;
        }

        @Override
        public boolean AddArticleNew(int Qnt, String uc, int PosNumber, int PrNumber, int TG, String Ean, String Model, String Serial) throws RemoteException {
            return false;
        }

        @Override
        public boolean Beep(int Mode) throws RemoteException {
            return false;
        }

        @Override
        public boolean BeginSendData() throws RemoteException {
            return false;
        }

        @Override
        public boolean Cancelation(int mode) throws RemoteException {
            return false;
        }

        @Override
        public boolean ChangeProtokol(int Prot) throws RemoteException {
            return false;
        }

        @Override
        public boolean CloseReceipt(int TPl) throws RemoteException {
            return false;
        }

        @Override
        public boolean ConnectToDevice(int portNum) throws RemoteException {
            return false;
        }

        @Override
        public boolean CutReceipt() throws RemoteException {
            return false;
        }

        @Override
        public boolean DayCounters(int Numb) throws RemoteException {
            return false;
        }

        @Override
        public boolean DaySums(int Numb1, int Numb2, int DateDoc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DeleteOperator(int nom) throws RemoteException {
            return false;
        }

        @Override
        public boolean DisConnectToDevice() throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscAbsolutItem(String asum) throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscAbsolutSbTot(String Proc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscAbsolutTaxGrp(String Proc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscPercentItem(String Proc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscPercentSbTot(String Proc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DiscPercentTaxGrp(String Proc) throws RemoteException {
            return false;
        }

        @Override
        public boolean DisplayOut(int Left, int Mode, String str) throws RemoteException {
            return false;
        }

        @Override
        public boolean EndSendData() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetDateTime() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetFactoryNum() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetFiscalNum() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetHeaderFooter(int PrInd) throws RemoteException {
            return false;
        }

        @Override
        public boolean GetIDDEV() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetIDDEVmbsam() throws RemoteException {
            return false;
        }

        /**
         * Returns 0, which a caller cannot tell apart from a real 0 from the service.
         */
        @Override
        public int GetIOerr() throws RemoteException {
            return 0;
        }

        /**
         * Returns null, whereas the Proxy's remote path starts from ""; callers reading strings
         * through the fallback must handle null.
         */
        @Override
        public String GetLibraryInfo() throws RemoteException {
            return null;
        }

        @Override
        public boolean GetPnIdNum() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetQRCodeInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetReceiptStrings(int Nom) throws RemoteException {
            return false;
        }

        @Override
        public boolean GetRefundRec() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetResourceInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean GetServiceCounter(int Numb) throws RemoteException {
            return false;
        }

        @Override
        public boolean GetTaxRate(int nom) throws RemoteException {
            return false;
        }

        @Override
        public boolean GetTaxes(int TG) throws RemoteException {
            return false;
        }

        @Override
        public boolean GetVersionInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean HardReboot() throws RemoteException {
            return false;
        }

        /**
         * With this installed, an unhandled InitPort reads as false, the same answer a failing
         * service would give.
         */
        @Override
        public boolean InitPort() throws RemoteException {
            return false;
        }

        @Override
        public boolean LoadImage(int Type, String Image) throws RemoteException {
            return false;
        }

        @Override
        public boolean ModemReport(int REPtype) throws RemoteException {
            return false;
        }

        @Override
        public boolean OpenDrawer() throws RemoteException {
            return false;
        }

        @Override
        public boolean OpenFiscRec(int nom, int a, int b) throws RemoteException {
            return false;
        }

        @Override
        public boolean OpenFiscRecNew(int POper, int POsob, int AutoDK, int Model) throws RemoteException {
            return false;
        }

        @Override
        public boolean OpenNonFiscRec() throws RemoteException {
            return false;
        }

        @Override
        public boolean OutputDocsInElectCopy(int NumbDoc, int Bank, int DateDoc) throws RemoteException {
            return false;
        }

        /**
         * Returns false regardless of summa or OPl, so a payment sent through the fallback reports
         * failure.
         */
        @Override
        public boolean Payment(int summa, String OPl) throws RemoteException {
            return false;
        }

        @Override
        public boolean PaymentByCard(int summa, String OPl, String CardInfo) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrepareLogo(int KodKvit, String path) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintAdditionalReport(int Type) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintBarCode(int BCType, int X, int Y, boolean PrintCode, String Content) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintCopyFiscRec(int REPtype, int FileNbr) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintDayReport(int Type) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintNonFiscalString(String str1, String str2, String str3, String str4) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintPeriodicReportByDate(String DateN, String DateK, int Type) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintPeriodicReportByNum(int Numb1, int Numb2, int Type) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintReportsInOutDocs(int Type) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintServiceReport(int TypeRep) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintText(String text) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintTotal(int n) throws RemoteException {
            return false;
        }

        @Override
        public boolean PrintZRepSrvInOut(int NumbStart, int DateStart, int TypeDrukDoc) throws RemoteException {
            return false;
        }

        @Override
        public boolean ProgRegParams(int logo, int serv, int op, int tax, int pay, int dept, int daf) throws RemoteException {
            return false;
        }

        @Override
        public boolean ProgRegParamsNew(int logo, int serv, int op, int tax) throws RemoteException {
            return false;
        }

        @Override
        public boolean QRCodeInfo(int mode, String str) throws RemoteException {
            return false;
        }

        @Override
        public boolean ReadArticle(int index) throws RemoteException {
            return false;
        }

        @Override
        public boolean ReadDateTimeSec() throws RemoteException {
            return false;
        }

        @Override
        public boolean ReadDept(int nom) throws RemoteException {
            return false;
        }

        /**
         * Returns null, not an empty message, so error-text callers need a null check.
         */
        @Override
        public String ReadError() throws RemoteException {
            return null;
        }

        @Override
        public boolean ReadOperator(int nom) throws RemoteException {
            return false;
        }

        /**
         * Returns null, like every String method in this class.
         */
        @Override
        public String ReadOutPars() throws RemoteException {
            return null;
        }

        @Override
        public String ReadOutParsInd(int PrInd) throws RemoteException {
            return null;
        }

        /**
         * Returns 0, a valid-looking count that callers cannot tell from a real one.
         */
        @Override
        public int ReadParamCount() throws RemoteException {
            return 0;
        }

        @Override
        public boolean ReadPayment(int nom) throws RemoteException {
            return false;
        }

        @Override
        public boolean ReadRegParams() throws RemoteException {
            return false;
        }

        /**
         * Returns 0 for any N.
         */
        @Override
        public byte ReadStatBytes(int N) throws RemoteException {
            return 0;
        }

        @Override
        public boolean ReceiptsSums(int Numb1, int Numb2) throws RemoteException {
            return false;
        }

        @Override
        public boolean ReportBySoldItem(int a, int NumbDel) throws RemoteException {
            return false;
        }

        @Override
        public boolean SelectDept(int nom) throws RemoteException {
            return false;
        }

        @Override
        public boolean SellArticle(int Qnt, String uc, String art) throws RemoteException {
            return false;
        }

        /**
         * Returns 0 for any command, an int that the caller receives exactly as it would a service
         * result.
         */
        @Override
        public int SendCmd(int P, String cmnd) throws RemoteException {
            return 0;
        }

        @Override
        public boolean ServiceInOut1(int sum, String text) throws RemoteException {
            return false;
        }

        @Override
        public boolean ServiceInOut2(int sum, String text) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetCommentsPar(int mode) throws RemoteException {
            return false;
        }

        /**
         * Returns false for any TCPtype.
         */
        @Override
        public boolean SetConfig(int TCPtype) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetDateTime(String dat, String tim) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetHeaderFooter(int PrInd, String text, int HeFo) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetIDDEV(String id) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetLogo(int Rejim, int Blue) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetPassword(String pas) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetPaswords(int PN, String pas) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetRefundRec(int N, String str) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetServiceCounter(int Numb, int Val) throws RemoteException {
            return false;
        }

        @Override
        public boolean SetTaxes(int TG, int TGrp, String tn, String taxRate, int taxPrin) throws RemoteException {
            return false;
        }

        @Override
        public boolean SkipRows(int n) throws RemoteException {
            return false;
        }

        @Override
        public boolean WriteDept(int nom, String nazv) throws RemoteException {
            return false;
        }

        @Override
        public boolean WriteOperator(int nom, String pas, String fi) throws RemoteException {
            return false;
        }

        /**
         * Ignores all six arguments and returns false.
         */
        @Override
        public boolean WritePayment(int nom, String nazv, boolean a, boolean b, boolean c, boolean d) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            // Returns null, so this object cannot be passed to another process or to asInterface;
            // it only works inside the process that created it.
            return null;
        }
    }
}
