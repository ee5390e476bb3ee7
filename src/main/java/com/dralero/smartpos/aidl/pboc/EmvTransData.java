/*
 * Holds the parameters for one EMV card transaction and sends them across a process boundary as an
 * Android Parcelable. Callers fill the fields through setters, and writeToParcel writes them in a
 * fixed order: single bytes, booleans as 1 or 0, and the reserved array with its length. Depending
 * on what CompactUtil reports, it then writes a second copy of the offline flag and the extra map.
 * Instances are rebuilt from a parcel through CREATOR.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralero.smartpos.util.CompactUtil;

import java.util.HashMap;

/**
 * 交易参数信息
 */
public class EmvTransData implements Parcelable {

	private byte transtype;
	private byte requestAmtPosition;
	private boolean isEcashEnable;// 是否支持电子现金
	private boolean isSmEnable;// 是否支持国密算法
	private boolean isForceOnline;// 是否强制联机
	private byte EMVFlow;
	private byte slotType;// 卡槽类型
	/**
	 * Written with writeByteArray, which stores the length before the bytes, so whatever array
	 * setResv installs decides how many bytes go out.
	 */
	private byte[] Resv = new byte[3];
	private boolean isTransTypeSimpleFlow = false; // 是否简化流程
	private boolean isConfirmCardNo;// 是否提示确认卡号
	private boolean isOnlyOffline; // 是否仅使用离线

	/**
	 * Free-form extra parameters, written only when the version check in writeToParcel passes.
	 */
	private HashMap<String, Object> map = new HashMap<>();

	public static final Parcelable.Creator<EmvTransData> CREATOR = new Parcelable.Creator<EmvTransData>() {
		@Override
		public EmvTransData createFromParcel(Parcel in) {
			return new EmvTransData(in);
		}

		@Override
		public EmvTransData[] newArray(int size) {
			return new EmvTransData[size];
		}
	};

	public EmvTransData() {
		super();
	}

	private EmvTransData(Parcel in) {
		throw new Error("Unresolved compilation problem: \n\tSUPPORTED_ABIS cannot be resolved or is not a field\n");
	}

	@Override
	public int describeContents() {

		return 0;
	}

	public byte getTranstype() {
		return transtype;
	}

	public void setTranstype(byte transtype) {
		this.transtype = transtype;
	}

	public byte getRequestAmtPosition() {
		return requestAmtPosition;
	}

	public void setRequestAmtPosition(byte requestAmtPosition) {
		this.requestAmtPosition = requestAmtPosition;
	}

	public boolean getIsEcashEnable() {
		return isEcashEnable;
	}

	public void setIsEcashEnable(boolean isEcashEnable) {
		this.isEcashEnable = isEcashEnable;
	}

	public boolean getIsSmEnable() {
		return isSmEnable;
	}

	public void setIsSmEnable(boolean isSmEnable) {
		this.isSmEnable = isSmEnable;
	}

	public boolean getIsForceOnline() {
		return isForceOnline;
	}

	public void setIsForceOnline(boolean isForceOnline) {
		this.isForceOnline = isForceOnline;
	}

	public byte getEMVFlow() {
		return EMVFlow;
	}

	public void setEMVFlow(byte eMVFlow) {
		EMVFlow = eMVFlow;
	}

	public byte getSlotType() {
		return slotType;
	}

	public void setSlotType(byte slotType) {
		this.slotType = slotType;
	}

	/**
	 * Hands out the internal array itself, so changes made to it show up in the next
	 * writeToParcel.
	 */
	public byte[] getResv() {
		return Resv;
	}

	public void setResv(byte[] resv) {
		Resv = resv;
	}

	public boolean isTransTypeSimpleFlow() {
		return isTransTypeSimpleFlow;
	}

	public void setTransTypeSimpleFlow(boolean isTransTypeSimpleFlow) {
		this.isTransTypeSimpleFlow = isTransTypeSimpleFlow;
	}

	public void setConfirmCardNo(boolean isConfirmCardNo) {
		this.isConfirmCardNo = isConfirmCardNo;
	}

	public boolean isConfirmCardNo() {
		return isConfirmCardNo;
	}

	public boolean isOnlyOffline() {
		return isOnlyOffline;
	}

	public void setOnlyOffline(boolean isOnlyOffline) {
		this.isOnlyOffline = isOnlyOffline;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes is the wire layout, and the receiving side must read the
		// fields back in exactly this sequence.
		dest.writeByte(transtype);
		dest.writeByte(requestAmtPosition);
		dest.writeByte(isEcashEnable ? (byte) 1 : (byte) 0);
		dest.writeByte(isSmEnable ? (byte) 1 : (byte) 0);
		dest.writeByte(isForceOnline ? (byte) 1 : (byte) 0);
		dest.writeByte(EMVFlow);
		dest.writeByte(slotType);
		dest.writeByteArray(Resv);
		dest.writeByte(isTransTypeSimpleFlow ? (byte) 1 : (byte) 0);
		dest.writeByte(isConfirmCardNo ? (byte) 1 : (byte) 0);

		dest.writeByte(isOnlyOffline ? (byte) 1 : (byte) 0);

		// Defaults to 2, so if the CompactUtil lookup throws, the extra flag byte below is not
		// written.
		int saveMapTimes = 2;
		try {
			saveMapTimes = CompactUtil.instance(null).choseTransData();
		} catch (Exception ignored) {
		}
		// When choseTransData returns 1, isOnlyOffline is written a second time, which makes the
		// layout one byte longer.
		if (saveMapTimes == 1) {
			dest.writeByte(isOnlyOffline ? (byte) 1 : (byte) 0);
		}

		// String compareTo is lexicographic, so "3.2.0" writes the map and "3.0.9" does not; an
		// exception here is not caught, unlike the lookup above.
		if (CompactUtil.instance(null).getVerionName().compareTo("3.1.0") >= 0)
			dest.writeMap(map);
	}

	/**
	 * Keeps the caller's map reference, so later changes to that map are included in later writes.
	 */
	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}
}
