/*
 * Picks one of four terminal connections from the configuration and passes requests and shutdown
 * to it. The constructor tests two things: the isPrivatBank flag, and whether both ip and port are
 * set (network) or not (USB serial, which needs the Activity). processJson and destroy repeat the
 * same two tests on the same configuration object to reach the adapter that was built. With a null
 * configuration nothing is created, and both calls do nothing.
 */
package pro.renbevia.module.banking.verifone;

import android.app.Activity;

import com.google.gson.Gson;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class VerifoneAdapter {

	private static Gson gson = new Gson();
	private WebViewSender webViewSender = null;
	private InitComponents.Verifone verifone = null;
	private VerifoneTcpIpAdapter verifoneTcpIpAdapter = null;
	private VerifonePrivatBankTcpIpAdapter verifonePrivatBankTcpIpAdapter = null;
	private VerifoneComAdapter verifoneComAdapter = null;
	private VerifonePrivatBankComAdapter verifonePrivatBankComAdapter = null;
	private Activity activity = null;

	public VerifoneAdapter(Activity activity, WebViewSender webViewSender, InitComponents.Verifone verifone) {
		this.webViewSender = webViewSender;
		this.verifone = verifone;
		this.activity = activity;

		if(verifone != null) {
			if (!verifone.isPrivatBank) {
				// Both ip and port must be non-null for the network adapter. If either is missing,
				// the USB serial adapter is used.
				if (verifone.ip != null && verifone.port != null) {
					verifoneTcpIpAdapter = new VerifoneTcpIpAdapter(webViewSender, verifone);
				} else {
					verifoneComAdapter = new VerifoneComAdapter(activity, webViewSender, verifone);
				}
			} else {
				if (verifone.ip != null && verifone.port != null) {
					verifonePrivatBankTcpIpAdapter = new VerifonePrivatBankTcpIpAdapter(webViewSender, verifone);
				} else {
					verifonePrivatBankComAdapter = new VerifonePrivatBankComAdapter(activity, webViewSender, verifone);
				}
			}
		}
	}

	public void processJson(String json) {
		if (verifone != null) {
			if (!verifone.isPrivatBank) {
				if (verifone.ip != null && verifone.port != null) {
					verifoneTcpIpAdapter.processJson(json);
				} else {
					verifoneComAdapter.processJson(json);
				}
			} else {
				if (verifone.ip != null && verifone.port != null) {
					verifonePrivatBankTcpIpAdapter.processJson(json);
				} else {
					verifonePrivatBankComAdapter.processJson(json);
				}
			}
		}
	}

	public void destroy() {
		if (verifone != null) {
			if (!verifone.isPrivatBank) {
				if (verifone.ip != null && verifone.port != null) {
					verifoneTcpIpAdapter.destroy();
				} else {
					verifoneComAdapter.destroy();
				}
			} else {
				if (verifone.ip != null && verifone.port != null) {
					verifonePrivatBankTcpIpAdapter.destroy();
				} else {
					verifonePrivatBankComAdapter.destroy();
				}
			}
		}
	}
}
