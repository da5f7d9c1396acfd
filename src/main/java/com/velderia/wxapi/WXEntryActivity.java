/*
 * Shows one listing's detail page in a WebView and offers calling, a map view, editing or appeal
 * for the owner, reporting for others, and sharing to WeChat. onCreate reads the listing ID and
 * its type extras from the launching intent, loads the HTML page, and sends a Volley request for
 * the JSON detail. The response fills jsonObj and the share fields, and starts a thumbnail
 * download. Most buttons wait on or read those fields, so their behaviour depends on whether the
 * response has arrived. WeChat reports share results back through onNewIntent, which passes them
 * to onResp.
 */
package com.velderia.wxapi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velderia.activity.BaseActivity;
import com.velderia.activity.InforPhotoPicActivity;
import com.velderia.activity.MapInforActivity;
import com.velderia.activity.NewErshouBuyEditActivity;
import com.velderia.activity.NewErshouSellEditActivity;
import com.velderia.activity.NewEventEditActivity;
import com.velderia.activity.NewEventFindEditActivity;
import com.velderia.activity.NewHouseForRentEditActivity;
import com.velderia.activity.NewHouseRentEditActivity;
import com.velderia.activity.NewHouseSellEditActivity;
import com.velderia.activity.NewJobEditActivity;
import com.velderia.activity.NewJobFindEditActivity;
import com.velderia.activity.NewSellEditAdvertiseActivity;
import com.velderia.activity.NewServiceEditActivity;
import com.velderia.activity.NewServiceFindEditActivity;
import com.velderia.activity.NewVideoEditActivity;
import com.velderia.activity.R;
import com.velderia.activity.VideoPlayActivity;
import com.velderia.recorder.Util;
import com.velderia.recorder.VideoActivity;
import com.velderia.util.ToastUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so the WeChat SDK can call onReq and onResp with the result of a
 * share started from this page.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private TextView menu_text = null;
	private  LinearLayout	phone_layout,ditu_layout,share_layout,bottom_layout;
    /**
     * Holds the detail's "data" object once the GetInfo response succeeds; it stays null until
     * then, and map, edit and video-edit actions read from it.
     */
    private JSONObject jsonObj=null;
    /**
     * type holds the listing's category, for example "Job", and type_infor holds "image" or
     * "video"; both come from the detail response, not from the intent, and ReEdit switches on
     * them.
     */
    private String  type ="",type_infor="";
    private String         title = "";
    /**
     * Contact name and phone joined by a newline, later sent as the WeChat share description.
     */
    private String       account_info = "";
    /**
     * Starts from the intent's "status" for owner listings, and the detail response then replaces
     * it with "jubao_status"; the menu click reads whichever value is current.
     */
    private String        state = "0";
    /**
     * Phone number dialled by the phone button, taken from contact_tel; it stays empty until the
     * detail arrives.
     */
    private String       number = "";
    private IWXAPI  api;
    /**
     * Written by a download thread and read on the UI thread when sharing, so it is volatile to
     * make the new value visible across threads.
     */
    private volatile Bitmap shareBitmap=null;
    private RelativeLayout   information_shareview;
    /**
     * One check-mark view per row of the report dialog, rebuilt on each showListDialog call and
     * read by the row click listeners.
     */
    private ImageView[] imgview;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_information);
        // The same "kgg" preferences supply the report reasons, the appeal phone number and the
        // device imei.
        sharePre=getSharedPreferences("kgg", Context.MODE_PRIVATE);
        
        information_shareview =(RelativeLayout)findViewById(R.id.information_shareview);
        // The share panel starts hidden; the share button toggles it and each other action hides
        // it again.
        information_shareview.setVisibility(View.GONE);
        titleText = (TextView)findViewById(R.id.information_title);
		back_img = (ImageView)findViewById(R.id.information_back);
		menu_text = (TextView)findViewById(R.id.information_jubao);

		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
        
		bottom_layout=(LinearLayout)findViewById(R.id.information_bottom);
        ditu_layout =(LinearLayout)findViewById(R.id.information_ditu);
        phone_layout=(LinearLayout)findViewById(R.id.information_dianhua);
       share_layout=(LinearLayout)findViewById(R.id.information_gaosu);
		  
        webView = (WebView)findViewById(R.id.information_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true); 
        setTitle();
        
        // type_info picks the link handler; any other value keeps the default WebView client and
        // so gets no link interception.
        if(getIntent().getStringExtra("type_info").equals("video")){
	        webView.setWebViewClient(new WebViewClient(){ 
	            @Override 
	            public boolean shouldOverrideUrlLoading(WebView view, String url){
	                // Only links whose first three characters are "smt" are treated as app
	                // commands; everything else is also swallowed by returning true below.
	                if(url.substring(0, 3).equals("smt")){
	                	  String strUrl = url.substring(url.indexOf("http://"));
	                     Intent in = new Intent(getContext(), VideoPlayActivity.class);
	              	    in.putExtra("url",strUrl);
	              	    startActivity(in);
	              	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	                  } 
		            // Returning true for every URL stops the WebView from navigating anywhere
		            // itself.
		            return true; 
		        } 
		    }); 
        }else if(getIntent().getStringExtra("type_info").equals("image")){
	        webView.setWebViewClient(new WebViewClient(){ 
	            @Override 
	            public boolean shouldOverrideUrlLoading(WebView view, String url){
	            	  if(url.substring(0, 3).equals("smt")){
	            	  // Keeps the text after "imageUrls=" and strips all spaces, leaving a
	            	  // comma-separated list.
	            	  String strUrl = url.substring(url.indexOf("imageUrls=")).replace("imageUrls=", "").replace(" ", "");
	                  ArrayList<String>  urls = new ArrayList<String>();
	                  String[] entries= strUrl.split(",");
		          	     for(int i=0;i<entries.length;i++){	
	            	          if(entries[i].startsWith("http:")){
	           	        	      if(entries[i].endsWith(".png")||entries[i].endsWith(".jpg")){
	           	            	     urls.add(entries[i].replace(" ", ""));
	           	        	  } 
	           	          }else{
	           	        	  urls.add("http://www.adshare.example/k_adware/images/"+entries[i]); 
	           	         }
	            	  }
	            	  // The gallery opens even when the list ended up empty.
	            	  Intent in = new Intent();
	  	        	  in.setClass(getContext(), InforPhotoPicActivity.class);
	  	        	  in.putStringArrayListExtra("url", urls);
	            	  startActivity(in);
	             	  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);  
	            	 return true;
	              }
		            return true; 
		        } 
		    }); 
	     
        }
       // Loads the HTML view of the listing; system=1 is sent with it, while the shared link uses
       // share=1 instead.
       openBrowser();
       
      	// Fetches the JSON detail; responseListener stores it, and the map, edit and share
      	// features depend on it.
      	executeRequest(new JsonObjectRequest(Method.GET, 
  				Urlstr+"Ware/GetInfo.json"+"?id="+getIntent().getStringExtra("ID"), null, responseListener(), errorListener()));
     
      	ditu_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Until the detail has arrived there is no place to show.
			    if (jsonObj == null) return;
			    try {
					 // The map screen gets coordinates, title, update time and id straight from
					 // the detail; a missing key throws JSONException and nothing opens.
					 Intent intent = new Intent(getContext(), MapInforActivity.class);
					intent.putExtra("lat",jsonObj.getDouble("lat"));
					intent.putExtra("lon",jsonObj.getDouble("lon"));
					intent.putExtra("title",jsonObj.getString("title"));
					intent.putExtra("update_time",jsonObj.getString("update_time"));
					intent.putExtra("id",jsonObj.getString("id"));
					startActivity(intent);
				    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				    information_shareview.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
      	});
      	
      	phone_layout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
		        // Dials the listing's contact number; before the detail arrives, number is empty
		        // and the URI is just "tel:".
		        System.out.println("tel:"+number);
		       Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
	 	       startActivity(intent);
	 	       information_shareview.setVisibility(View.GONE);
			}
      		
      	});
        share_layout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			  // Toggles the share panel's visibility on each tap.
			  if(information_shareview.getVisibility()==View.VISIBLE){
				  information_shareview.setVisibility(View.GONE);
			  }else{
				  information_shareview.setVisibility(View.VISIBLE);
			  }
			}
      		
         });

        // Labels the menu once, from the intent: owner listings with status "0" or "1" get the
        // edit label, other statuses get the appeal label, and "other" listings get the report
        // label.
        if(getIntent().getStringExtra("type").equals("my")){
        	  state = getIntent().getStringExtra("status");	
        	  if(state.equals("0")){
        		  menu_text.setText("编辑");
        	  }else if(state.equals("1")){
        		  menu_text.setText("编辑");
        	  }else{
        		  menu_text.setText("申诉");  
        	  }
       }else if(getIntent().getStringExtra("type").equals("other")){
    	   menu_text.setText("举报");
       }
        
       menu_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The branch is chosen from the intent type, but the edit-or-appeal choice uses
			    // state, which the detail response may have changed after the label was set.
			    if(getIntent().getStringExtra("type").equals("my")){
                    if (state.equals("0")||state.equals("1")) {
                        ReEdit();
                    }else{
                        // The appeal number is stored as a JSON object with "code" and "tel"; the
                        // default "-" means none is stored, and then nothing is shown.
                        String  jubaoStr=sharePre.getString("jubao_tel", "-");
                        JSONObject jsonO=null;
                        try {
                            if(!jubaoStr.equals("-")){
                                jsonO=new JSONObject(jubaoStr);
                                // Kept in a field so the dialog's handler, which runs later, can
                                // dial the same number.
                                TEL=jsonO.getString("code")+jsonO.getString("tel");
                                Util.showDialog(getContext(), "申诉", "请拨打快广告客服电话\n "+jsonO.getString("code")+"-"+jsonO.getString("tel"), 2, "拨打",
                                        new Handler() {
                                            @SuppressLint("InlinedApi")
                                            @Override
                                            public void dispatchMessage(Message msg) {
                                                // Only message code 1 places the call; any other
                                                // code just closes.
                                                if (msg.what == 1) {
                                                    System.out.println("tel:"+TEL);
                                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+TEL));
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }else if(getIntent().getStringExtra("type").equals("other")){
                    // Report reasons come from a stored JSON array of {id, title} objects; a
                    // missing or malformed array leaves the list empty, and the dialog still
                    // opens.
                    ArrayList<Object> array = new ArrayList<Object>();
                    String  jubaoStr=sharePre.getString("jubao", "-");
                    if(!jubaoStr.equals("-")){
                        try {
                            JSONArray  jsonArr =new JSONArray(jubaoStr);
                            for(int i=0;i<jsonArr.length();i++){
                                Map<String, Object> map = new HashMap<String, Object>(); 
                                map.put("id", jsonArr.getJSONObject(i).getString("id"));
                                map.put("title", jsonArr.getJSONObject(i).getString("title"));
                                array.add(map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The chosen row sets index, which the confirm handler then sends as cid.
                    showListDialog("确定举报",array, 2, "举报",
                            new Handler() {
                                @SuppressLint("InlinedApi")
                                @Override
                                public void dispatchMessage(Message msg) {
                                    if (msg.what == 1) {
                                        // Report request: cid is the 1-based position of the
                                        // selected reason in the list, not its stored id.
                                        executeRequest(new JsonObjectRequest(Method.GET, 
                                                Urlstr+"JuBao/index.json"+"?id="+getIntent().getStringExtra("ID")+"&imei="+sharePre.getString("imei", "")+"&cid="+index, null, JBResponseListener(), errorListener()));
                                    }
                                }
                            });
                }

			}
       });
	}
    /**
     * 1-based position of the selected report reason; showListDialog resets it to 1, matching the
     * first row being checked by default.
     */
    private int index=1;
    private String TEL="";

    /**
     * Sets the header from the intent's "ware_type"; an unlisted value leaves the layout's own
     * title in place.
     */
    private void setTitle(){
    	  String ware_type = getIntent().getStringExtra("ware_type");
		  if(ware_type.equals("Job")){ 
			  titleText.setText(getResources().getString(R.string.newjob_edit_title));
		  } else if(ware_type.equals("Apply")){ 
		      titleText.setText(getResources().getString(R.string.newfindjob_edit_title));
		  } else if(ware_type.equals("RentingHouse")){  
		      titleText.setText(getResources().getString(R.string.newforrenthouse_edit_title));
		  } else if(ware_type.equals("RentalHouse")){ 
		      titleText.setText(getResources().getString(R.string.newrenthouse_edit_title));
		  } else if(ware_type.equals("SellHouse")){  
			  titleText.setText(getResources().getString(R.string.newsellhouse_edit_title));
		  } else if(ware_type.equals("ErShouBuy")){  
			 titleText.setText(getResources().getString(R.string.newershou_buy_title));
		  } else if(ware_type.equals("ErShouSell")){  
			  titleText.setText(getResources().getString(R.string.newershou_sel_title));
		  } else if(ware_type.equals("GetEvent")){  
			 titleText.setText(getResources().getString(R.string.newevent_find_title));
		  } else if(ware_type.equals("SetEvent")){ 
			 titleText.setText(getResources().getString(R.string.newevent_fabu_title));
		  } else if(ware_type.equals("GetServe")){ 
			 titleText.setText(getResources().getString(R.string.newfintservice_edit_title));
		  } else if(ware_type.equals("SetServe")){ 
			 titleText.setText(getResources().getString(R.string.newservice_edit_title));
		  } else if(ware_type.equals("Cxdz")){  
			 titleText.setText(getResources().getString(R.string.newsell_edit_title));
		  } 
    }
	
    /**
     * Image listings open the editor for their own type and receive the full detail JSON. Any
     * other type_info shows the video edit choice instead. An image listing with an unlisted type
     * opens nothing, and so does any listing until its detail has arrived.
     */
    private void ReEdit(){
    	// type and type_infor are filled by the same response that sets jsonObj, so this check
    	// also guards them.
    	if(jsonObj==null) return;
    	if(type_infor.equals("image")){
	        // Every branch passes the whole detail JSON as the "json" extra, so each editor starts
	        // with the listing's current values.
	        if(type.equals("Job")){ 
		    	 Intent   mainIntent =new Intent(getContext(), NewJobEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
		    } else if(type.equals("Apply")){ 
		    	Intent   mainIntent =new Intent(getContext(), NewJobFindEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("RentingHouse")){  
		    	Intent   mainIntent =new Intent(getContext(), NewHouseForRentEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("RentalHouse")){ 
		    	Intent   mainIntent =new Intent(getContext(), NewHouseRentEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("SellHouse")){  
		    	Intent   mainIntent =new Intent(getContext(), NewHouseSellEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("ErShouBuy")){  
		    	Intent   mainIntent =new Intent(getContext(), NewErshouBuyEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("ErShouSell")){
		    	Intent   mainIntent =new Intent(getContext(), NewErshouSellEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("GetEvent")){  
		    	Intent   mainIntent =new Intent(getContext(), NewEventFindEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("SetEvent")){ 
		    	Intent  mainIntent =new Intent(getContext(), NewEventEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("GetServe")){ 
		    	Intent   mainIntent =new Intent(getContext(), NewServiceFindEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("SetServe")){ 
		    	Intent   mainIntent =new Intent(getContext(), NewServiceEditActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } else if(type.equals("Cxdz")){  
		    	Intent   mainIntent =new Intent(getContext(), NewSellEditAdvertiseActivity.class);
				 mainIntent.putExtra("json",jsonObj.toString()); 
				 startActivity(mainIntent);
				 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		    } 
    	}else ShowPopwindows();
    }
	
    private WebView webView;
    /**
     * The ID extra is printed before it is used in the page URL.
     */
    private void openBrowser(){
        System.out.println("ID = "+getIntent().getStringExtra("ID"));
	    webView.loadUrl(Urlstr+"Ware/Info.json"+"?id="+getIntent().getStringExtra("ID")+"&system=1");
    }
 
	/**
	 * Handles the GetInfo detail reply on the main thread, where Volley delivers responses.
	 */
	private Response.Listener<JSONObject> responseListener() {
		return new Response.Listener<JSONObject>() {
			@SuppressLint("NewApi") 
			@Override
			public void onResponse(JSONObject response) {
				 try {
					// Only status "success" fills the fields; any other status shows the server's
					// message and leaves jsonObj null.
					if (response.getString("status").equals("success")) {
						 jsonObj  = response.getJSONObject("data");
						 
					     title = jsonObj.getString("title");
					     number = jsonObj.getString("contact_tel");
				       	 // Overwrites the intent's status, so the menu action follows the server's
				       	 // report status from now on.
				       	 state = jsonObj.getString("jubao_status");
						 type = jsonObj.getString("type");
						 type_infor =  jsonObj.getString("type_info");
						 // Any missing key throws here, and fields assigned before the failing key
						 // keep their new values.
						 account_info = jsonObj.getString("contact_name")+"\n"+jsonObj.getString("contact_tel");
						// Video listings take their thumbnail from image_url, and others from the
						// first simage_urls entry, downloaded off the UI thread. When that is empty,
						// the bundled wutu drawable is used. A failed download leaves shareBitmap null.
						if(jsonObj.getString("type_info").equals("video")){	
							 if( jsonObj.getString("image_url").length()>0){
								  loadShareBitmap(jsonObj.getString("image_url"));
				      		 }else{
				      			 shareBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.wutu);
				      		 }
						}else{
		                     if(jsonObj.getJSONArray("simage_urls").length()>0){
				      		     loadShareBitmap(jsonObj.getJSONArray("simage_urls").getString(0));
				      		}else{
				      			 shareBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.wutu);
				      		 }
						}
					} else {
						// The server's "message" is shown as-is for a failed lookup.
						ToastUtil.show(getContext(), response.getString("message"));
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Both outcomes of a report show the server's message; the status only selects between two
	 * identical branches.
	 */
	private Response.Listener<JSONObject> JBResponseListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			     try {
					if (response.getString("status").equals("success")) {
				    	   ToastUtil.show(getContext(),response.getString("message"));
					} else {
				    	    ToastUtil.show(getContext(),response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	@Override
	protected Context getContext() {
		return this;
	}
	 
	@Override
	public void showProgress(boolean isShow) {
		
	}
	private PopupWindow popupWindow;
	private View 		popupWindowView;
	/**
	 * Offers the two video-edit routes in a full-screen popup that is rebuilt on each call; it is
	 * reached from ReEdit for listings that are not "image".
	 */
	public void ShowPopwindows(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 popupWindowView = inflater.inflate(R.layout.popupwindow, null);
		 // The final true makes the popup focusable, so it takes key and touch input while open.
		 popupWindow=new PopupWindow(popupWindowView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		 popupWindow.setBackgroundDrawable(new BitmapDrawable());
		 popupWindow.setAnimationStyle(R.style.popupAnimation);
		 cameraButton = (Button)popupWindowView.findViewById(R.id.cameraButton);
		 picButton = (Button)popupWindowView.findViewById(R.id.photoButton);
		 // The two buttons of the shared popup layout are relabelled here for the video-edit
		 // choices.
		 cameraButton.setText("只修改视频");
		 picButton.setText("只修改文字");
		 Button cancleButton = (Button)popupWindowView.findViewById(R.id.cancleButton);
		 cameraButton.setOnClickListener(new OnClickListener(){
             @Override
			 public void onClick(View arg0) {		
            	 try {
            		 // Opens the recorder with "-" for both paths, which the receiving screen gets
            		 // in place of a new video and image file.
            		 Intent   mainIntent =new Intent(getContext(), VideoActivity.class);
					 mainIntent.putExtra("json",jsonObj.toString());
					 mainIntent.putExtra("child_id",jsonObj.getString("type"));
                     mainIntent.putExtra("path", "-");
                     mainIntent.putExtra("imagePath", "-"); 
                     
					 startActivity(mainIntent);
					 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				popupWindow.dismiss();
			 }
		 });
		 picButton.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View arg0) {
				 try {
		     		  // Opens the text editor with no new video path but with the listing's
		     		  // existing image_url, so the current cover is kept.
		     		  Intent   mainIntent =new Intent(getContext(), NewVideoEditActivity.class);
					  mainIntent.putExtra("json",jsonObj.toString());
					  mainIntent.putExtra("child_id",jsonObj.getString("type"));
                      mainIntent.putExtra("path", "-");
                      mainIntent.putExtra("imagePath", jsonObj.getString("image_url")); 
		     		  startActivity(mainIntent);
					  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 popupWindow.dismiss();
			 }
		 });
		 
		 cancleButton.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View arg0) {
				  PHOTO_STATE = 30;
				  popupWindow.dismiss();
			 }
		 });
		 // Centred on the screen; the anchor view only supplies a window token.
		 popupWindow.showAtLocation(cameraButton, Gravity.CENTER, 0, 0);	 
	}
	
    private Button		 cameraButton;
    private Button 		 picButton;
    
    @SuppressLint("NewApi")
	public void showListDialog(String title,ArrayList<Object> array,int type,String btn_left,
			final Handler handler){
    	     // Resets the selection so a new dialog starts on the first reason.
    	     index =1;
    	     final Dialog dialog = new Dialog(getContext(), R.style.Dialog_loading);
		     dialog.setCancelable(true);
		 
		     LayoutInflater inflater = LayoutInflater.from(getContext());
			 View view = inflater.inflate(R.layout.dialog_list_tpl, null);
		     View lineview = view.findViewById(R.id.global_dialog_line);
		     Button confirmButton = (Button) view.findViewById(R.id.setting_account_bind_confirm);
		     Button cancelButton = (Button) view.findViewById(R.id.setting_account_bind_cancel);
		     TextView dialogTitle = (TextView) view.findViewById(R.id.global_dialog_title);
		     View line_hori_center = view.findViewById(R.id.line_hori_center);
		     
		     confirmButton.setVisibility(View.GONE);
			 line_hori_center.setVisibility(View.GONE);
			 
			 LinearLayout mainlayout=(LinearLayout)view.findViewById(R.id.setting_account_bind_list);	
		 
			 Window dialogWindow = dialog.getWindow();
			 WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			 // The width is 288 dp converted to pixels, for example 288 × 2.0 = 576 px on a
			 // density-2 screen.
			 lp.width=(int) (288 * getResources().getDisplayMetrics().density);
			 dialogWindow.setAttributes(lp);
			 // 1: confirm button only, 2: confirm and cancel buttons
			 if(type!=1 && type!=2)
		     type = 1; 
			 
			 // An empty or null title hides both the title and its divider line.
			 if (title != null&& !title.equals("")) {
					dialogTitle.setText(title);
			 } else {
					dialogTitle.setVisibility(View.GONE);
					lineview.setVisibility(View.GONE);
			  }
		
			 // Sized to the list, so an empty list gives a dialog with buttons and no rows.
			 imgview = new ImageView[array.size()];
			 for(int i = 0;i < array.size();i++){
			    	Map<String, Object> map=(HashMap<String, Object>)array.get(i);
			        View childview = inflater.inflate(R.layout.dialog_list_item, null);
					TextView titltview = (TextView) childview.findViewById(R.id.dialog_item_title);
					imgview[i] = (ImageView)childview.findViewById(R.id.dialog_item_select);
					// Checks row 0 on every pass, so the first reason looks selected when the
					// dialog opens, matching index = 1.
					imgview[0].setBackground(getResources().getDrawable(R.drawable.dagoukuang));
					titltview.setText(map.get("title").toString());
					// The tag holds the row's position, which the click listener reads back.
					childview.setTag(i);
					imgview[i].setTag(i);
					childview.setOnClickListener(new OnClickListener(){
						@SuppressLint("NewApi")
						@Override
						public void onClick(View view) {
							// Unchecks every row, checks the tapped one, and stores its 1-based
							// position; tapping the third row, tag 2, sets index to 3.
							for(int j=0;j<imgview.length;j++){
								 imgview[j].setBackground(getResources().getDrawable(R.drawable.wudagoukuang));
							}
							imgview[(Integer) view.getTag()].setBackground(getResources().getDrawable(R.drawable.dagoukuang));
							index = (Integer) view.getTag()+1;
						}
					});
					mainlayout.addView(childview);
				}
			
		     
		    // After the normalization above, type is always 1 or 2, so the confirm button is
		    // always shown.
		    if (type == 1 || type == 2) {
				if (btn_left != null && btn_left != ""){
					confirmButton.setText(btn_left);
				}
				confirmButton.setVisibility(View.VISIBLE);
				confirmButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm sends what = 1 to the caller's handler and then closes the
						// dialog.
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
						}
						dialog.dismiss();
					}
				});

			}

			// Only type 2 adds the cancel button, which sends what = 0.
			if (type == 2) {
				cancelButton.setVisibility(View.VISIBLE);
				line_hori_center.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 0;
							handler.sendMessage(msg);
						}
						dialog.dismiss();
					}
				});
			}
			// The built view becomes the dialog content, filling the width set on the window
			// above.
			dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.setCancelable(true);
		    // Tapping outside or pressing Back closes the dialog without messaging the handler.
		    dialog.setCanceledOnTouchOutside(true);
			dialog.show();
     }
    
    /**
     * Shares to a single WeChat chat; flag 0 selects the session scene in wechatShare.
     */
    public void share_weixin(View v){
   	    information_shareview.setVisibility(View.GONE);
   	    wechatShare(0);
    }
    /**
     * Shares to the WeChat timeline; flag 1 selects the timeline scene.
     */
    public void share_pengyouquan(View v){
    	information_shareview.setVisibility(View.GONE);
	    wechatShare(1);
	}
    public void share_quxiao(View v){
        information_shareview.setVisibility(View.GONE);
    }
    
	private void wechatShare(int flag) {
		// Creates and registers the API on each share; onNewIntent later uses this same instance
		// to read the reply.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared link points to the listing page with share=1 rather than the in-app system=1.
		webpage.webpageUrl = Urlstr+"Ware/Info.json"+"?id="+getIntent().getStringExtra("ID")+"&share=1";

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = account_info;
		
		try {
			// The thumbnail is scaled to 160 × 120; if no bitmap has loaded yet, this throws, and
			// the message is sent without a thumbnail.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(shareBitmap, 160, 120, true);
	        // Frees the full-size source bitmap once the thumbnail has been made from it.
	        shareBitmap.recycle();
		    msg.setThumbImage(thumbBmp);
		 } catch (Exception e) {
			 e.printStackTrace();	
	 	 }

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
		// The current time in milliseconds labels the request as its transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Flag 1 posts to the timeline, and any other value sends to a chat.
		req.scene = flag == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		
		api.sendReq(req);
	}
	
	/** Sets shareBitmap from a background thread, as DownLoadImage blocks */
	private void loadShareBitmap(final String url) {
		// The download blocks on the network, so it runs on its own thread, and the result is
		// stored whenever it finishes.
		new Thread() {
			@Override
			public void run() {
				// A failed download stores null, so the next share goes without a thumbnail.
				shareBitmap = DownLoadImage(url);
			}
		}.start();
	}

	/**
	 * Reads the whole response into memory in 1 KB chunks and decodes it; it returns null on an IO
	 * error or when the bytes are not an image.
	 */
	private Bitmap DownLoadImage(String url) {
		   Bitmap bitmap = null;  
	       // 获得连接，读完或出错都关闭
	       try (InputStream  in = new BufferedInputStream(new URL(url).openStream(), 1024)) {  
	           final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();  
	           // The buffer holds up to 1 KB before passing bytes to dataStream.
	           final BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);  
	           copy(in, out);  
	           // Flushing pushes the last partly filled buffer into dataStream; without it, up to
	           // 1023 trailing bytes would be missing from the array.
	           out.flush();  
	           final byte[] data = dataStream.toByteArray();  
	           
	           // decodeByteArray returns null for data it cannot decode, so such data is treated
	           // like a failed download.
	           bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	            bitmap = null;
	        }  
	       
	        return bitmap;  
	   } 
	 
	   /**
	    * Copies until end of stream, writing only the bytes each read returned.
	    */
	   private void copy(InputStream in, OutputStream out)throws IOException {  
	       byte[] b = new byte[1024];  
	       int read;  
	       // read returns -1 only at end of stream; a short read still writes its bytes.
	       while ((read = in.read(b)) != -1) {  
	           out.write(b, 0, read);  
	       }  
	   } 
	   
	/**
	 * WeChat reports the share result by delivering a new intent here. The SDK reads it and calls
	 * onResp. The reply's extras join the listing's, which the buttons still read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// putExtras copies every extra of the reply onto a copy of the original intent, so where a
		// key exists in both, the reply's value wins.
		setIntent(new Intent(getIntent()).putExtras(intent));
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq arg0) {
	  
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only denied, cancelled and successful shares show a message; other error codes are
		// ignored.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// Denied and cancelled share one case and pick their text from the code.
			ToastUtil.show(getContext(), resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ?
					 "分享拒绝" : "分享取消");
			break;
		case BaseResp.ErrCode.ERR_OK:
			ToastUtil.show(getContext(), "分享成功");
			break;
		   }
	    }
	
}
