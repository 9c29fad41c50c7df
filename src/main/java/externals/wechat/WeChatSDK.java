/*
 * Shares web links and images to WeChat through an OpenSDK IWXAPI held in static state. init must
 * run first: it stores the app context, creates the API and returns whether registering the app ID
 * succeeded. Both send methods use the api and context it sets. Each send builds a media message
 * with a thumbnail, wraps it in a SendMessageToWX request and sends it to the timeline or a chat
 * session, or shows a toast when WeChat is not installed.
 */
package externals.wechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lua.AppActivity;

import utils.Helper;

public class WeChatSDK {
	
	
	private static Context context;
	private static IWXAPI api;
	/**
	 * Edge length in pixels of the square thumbnail made for image shares.
	 */
	private static final int THUMB_SIZE = 150;
	
	public static boolean init(String weChat_ID) {
		context = AppActivity.getContext();
		api = WXAPIFactory.createWXAPI(context, weChat_ID, true);
		return api.registerApp(weChat_ID);
	}
	
	public static void sendWebMsg(String title, String description, String webUrl, boolean timeline) {
		// When isWXAppInstalled returns false, a "not installed" toast is shown and nothing is sent.
		if (api.isWXAppInstalled()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			
			// Use the app launcher icon as the share thumbnail
			Resources res = context.getResources();
			// Resolved by name at run time in the app's own package, so the icon is found without
			// a compiled resource id.
			int app_icon = res.getIdentifier("ic_launcher", "drawable", context.getPackageName());
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), app_icon);

			msg.thumbData = Helper.bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Helper.buildTransaction("webpage");
			req.message = msg;
			// timeline true targets the timeline scene; false sends to a chat session instead.
			req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			
			api.sendReq(req);
		} else {
			Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void sendImageMsg(String imgPath, String description, boolean timeline) {
		if (api.isWXAppInstalled()) {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imgPath);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// The full image is decoded only to build the thumbnail, stretched to 150 by 150
			// whatever its aspect ratio, and recycled right after scaling; the image itself
			// travels by path in imgObj.
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = Helper.bmpToByteArray(thumbBmp, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Helper.buildTransaction("img");
			req.message = msg;
			req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		} else {
			Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
		}
	}

}
