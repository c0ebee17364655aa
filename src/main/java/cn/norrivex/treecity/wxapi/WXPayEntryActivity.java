/*
 * Receives WeChat Pay results and passes them to GalvarelPayment.paymentCallback as a numeric code
 * and a message. The activity builds an IWXAPI with GalvarelPayment.appid and hands its launching
 * intent, or any later one, to handleIntent. The SDK then calls onReq or onResp on this handler.
 * onResp clears GalvarelPayment.goPay and maps the pay error code to 1 for success, 2 for user
 * cancel and 0 for every other result. It then closes the activity.
 */
package cn.norrivex.treecity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galvarel.common.GalvarelPayment;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The api is created here on every create, and onNewIntent relies on it already being set.
		api = WXAPIFactory.createWXAPI(this, GalvarelPayment.appid);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent that handleIntent is about to process.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("WXPayEntryActivity", "wechat pay, onReq, type = " + req.getType() + ", openId = " + req.openId + ", transaction = " + req.transaction);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("WXPayEntryActivity", "wechat pay, onResp, errCode = " + resp.errCode + ", errStr = " + resp.errStr);
		// Cleared on every response, before the type check, so responses that are not payments
		// reset it too.
		GalvarelPayment.goPay = false;
		String payresult="";
		if(resp != null) {
			// A response of any other type sends no callback but still reaches finish.
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					payresult="支付成功";// 成功
					if (GalvarelPayment.paymentCallback != null){
						GalvarelPayment.paymentCallback.onPaymentResult(1, payresult);
					}
					break;
				case BaseResp.ErrCode.ERR_COMM:
					payresult="支付失败";// 错误
					if (GalvarelPayment.paymentCallback != null){
						GalvarelPayment.paymentCallback.onPaymentResult(0, payresult);
					}
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					payresult="支付取消";// 用户取消
					if (GalvarelPayment.paymentCallback != null){
						GalvarelPayment.paymentCallback.onPaymentResult(2, payresult);
					}
					break;
				default:
					payresult="支付失败";// 支付失败
					if (GalvarelPayment.paymentCallback != null){
						GalvarelPayment.paymentCallback.onPaymentResult(0, payresult);
					}
					break;
				}
			}
		}else{
			if (GalvarelPayment.paymentCallback != null){
				GalvarelPayment.paymentCallback.onPaymentResult(0, "支付失败");
			}
		}
		// Runs on every path, so the activity closes after handling one response.
		finish();
	}

}
