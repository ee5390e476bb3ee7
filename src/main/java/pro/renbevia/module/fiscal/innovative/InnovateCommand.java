/*
 * Handles Innovate fiscal printer requests from the front end. processJson checks the printer
 * connection, parses the body into a FiscalPaymentRequest and keeps its innovateData, and print
 * then chooses a ServiceInnovate call from the command string. Results return through
 * iResponseData, which turns each InnovateDataResponse into JSON with the shared Gson and sends it
 * to the web view under a fixed result name. destroy unbinds the service.
 */
package pro.renbevia.module.fiscal.innovative;

import android.app.Activity;

import com.google.gson.Gson;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.fiscalPayment.FiscalPaymentRequest;
import pro.renbevia.module.fiscal.IFiscalAdapter;
import pro.renbevia.module.fiscal.innovative.data.InnovateData;
import pro.renbevia.module.fiscal.innovative.data.InnovateDataResponse;

/**
 * Получаем команду из фронта и отправляет команду на принтер
*/
public class InnovateCommand implements IFiscalAdapter {
    private Device device;
    private Gson gson;
    private ServiceInnovate serviceInnovate;
    private WebViewSender webViewSender;
    private InnovateData innovateData;


    public InnovateCommand(Activity activity, WebViewSender webViewSender, Device device) {
        this.webViewSender = webViewSender;
        this.device = device;
        this.serviceInnovate = new ServiceInnovate(activity);

        gson = new Gson();
    }

    /**
     * Отравляет команду на принтер в зависимости от команды от фронта
    */
    public void print() {
        // A command matching no case sends nothing to the printer. A null command, or a call made
        // before processJson has set innovateData, throws NullPointerException.
        switch (innovateData.command) {
            case "sell":
                serviceInnovate.sellFiscalCheck(innovateData);
                break;
            case "sellReturn":
                serviceInnovate.sellReturn(innovateData);
                break;
            case "openDrawer":
                serviceInnovate.openDrawer();
                break;
            case "cashIn":
            // Cash in and cash out make the same call and pass only cashSum, so the method gets no
            // sign of the direction.
            case "cashOut":
                serviceInnovate.cashIncomeAndOutcome(innovateData.cashSum);
                break;
            case "nonFiscal":
                serviceInnovate.openNonFiscRec(innovateData);
                break;
            case "closeShift":
            // closeShift is handled exactly like reportZ.
            case "reportZ":
                serviceInnovate.zReport();
                break;
            case "reportX":
                serviceInnovate.xReport();
                break;
        }
    }

    @Override
    public void processJson(String requestBody) {
        //Проверяем соединение с принтером
        serviceInnovate.checkConnection();
        //Получаем данные из фронта
        FiscalPaymentRequest fiscalPaymentRequest = gson.fromJson(requestBody, FiscalPaymentRequest.class);
        // Stored in a field because print reads it from there, not from a parameter.
        innovateData = fiscalPaymentRequest.innovateData;
        //Отправляем данные на принтер
        print();
        // The callback is registered again on every request, and only after print has returned.
        serviceInnovate.setCallBack(iResponseData);
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public void destroy() {
        serviceInnovate.unBindService();
    }

    /**
     * Данный клас передается классу ServiceInnovate для вызова метода при получении данных из принтера
    */
    private IResponseData iResponseData = new IResponseData() {
        @Override
        public void setData(InnovateDataResponse InnovateDataResponse) {
            // Reads webViewSender and gson when the callback runs. Although this field initializer
            // runs before the constructor body, both fields are set by the time a response
            // arrives.
            webViewSender.sendResult("app.print.protocols.innovate.ReturnCommand", gson.toJson(InnovateDataResponse));
        }
    };
}
