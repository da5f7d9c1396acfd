/*
 * Lets a user fill in or edit a job listing form, attach up to photoNum photos, and post the
 * fields and image files to the server. onCreate wires the views, pre-fills the form from the
 * intent's json extra when it isn't "0", and sends each picker field to its own selection screen.
 * onRestart then copies picked labels from the items_ lists and miaoshu back into the fields, and
 * redraws the thumbnails. Photos returned to onActivityResult are saved as JPEG files, and their
 * paths and count are kept in the "kgg" shared preferences under img_<n> and img_size; Update,
 * onRestart and the upload all read these keys. The submit button runs isEmpty, a confirmation
 * dialog, then upLoadByAsyncHttpClient. On a success status, that method clears the shared lists
 * and stored image keys and returns to the home screen.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderia.recorder.Util;
import com.velderia.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NewJobFindEditActivity extends BaseActivity
{

    /**
     * Form fields. Salary, region, education and experience act as buttons that open pickers. For
     * those four, the upload sends the codes from the items_ lists, not the text shown here.
     */
    private EditText edit_title, edit_name, edit_xinzi, edit_quyu, edit_xueli,
            edit_jingyan, edit_miaoshu, edit_people, edit_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_newjob_find_edit);
        // Same preferences file that holds the phone number, device id, coordinates and the saved
        // photo paths read below.
        sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
        Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
        // The loading overlay starts hidden and is shown only while an upload runs.
        showProgress(false);
        back_img = (ImageView) findViewById(R.id.newfindjob_edit_back);
        back_img.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NewJobFindEditActivity.this.finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        addPicLayout = (LinearLayout) findViewById(R.id.newfindjob_edit_job_addimg);
        picArrLayout = (LinearLayout) findViewById(R.id.newfindjob_edit_job_addimglit);
        addPicLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowPopwindows(NewJobFindEditActivity.this);// 功能说明：选择图片或者拍照上传
            }
        });

        listImage_one = (ImageView) findViewById(R.id.newfindjob_edit_job_addimglit1);
        listImage_two = (ImageView) findViewById(R.id.newfindjob_edit_job_addimglit2);
        listImage_three = (ImageView) findViewById(R.id.newfindjob_edit_job_addimglit3);
        listImage_add = (ImageView) findViewById(R.id.newfindjob_edit_job_addimg_);
        // Both the empty-state add area and the add tile shown after the thumbnails open the same
        // picture chooser.
        listImage_add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowPopwindows(NewJobFindEditActivity.this);// 功能说明：选择图片或者拍照上传
            }
        });
        edit_title = (EditText) findViewById(R.id.newfindjob_edit_job_title);
        edit_name = (EditText) findViewById(R.id.newfindjob_edit_job_name);
        edit_xinzi = (EditText) findViewById(R.id.newfindjob_edit_job_xinzi);
        edit_quyu = (EditText) findViewById(R.id.newfindjob_edit_job_quyu);
        edit_xueli = (EditText) findViewById(R.id.newfindjob_edit_job_xueli);
        edit_jingyan = (EditText) findViewById(R.id.newfindjob_edit_job_jingyan);
        edit_miaoshu = (EditText) findViewById(R.id.newfindjob_edit_job_miaoshu);
        edit_people = (EditText) findViewById(R.id.newfindjob_edit_job_lianxiren);
        edit_phone = (EditText) findViewById(R.id.newfindjob_edit_job_phone);
        // Pre-fill with the stored phone; in edit mode the contact_tel from the json replaces it.
        edit_phone.setText(sharePre.getString("phone", ""));

        // ***************显示修改的信息**********************
        String json_string = getIntent().getStringExtra("json");
        // An extra of "0" marks a new listing; any other string is treated as an existing listing
        // whose values are shown for editing.
        if (!json_string.equals("0"))
        {
            if (checkjson(json_string))
            {
                // Any missing key throws and stops the pre-fill at that point, leaving the later
                // fields and lists as they were.
                try
                {
                    JSONObject jsonOBJ = new JSONObject(json_string);
                    edit_title.setText(jsonOBJ.getString("title"));
                    edit_name.setText(jsonOBJ.getString("job_title"));// 职位名称
                    edit_xinzi.setText(getXinzi((jsonOBJ.getString("pay_id"))));
                    // The region field shows the province, city and area titles joined with no
                    // separator, so titles A, B and C give "ABC".
                    edit_quyu.setText(jsonOBJ.getJSONObject("province")
                            .getString("title")
                            + jsonOBJ.getJSONObject("city").getString("title")
                            + jsonOBJ.getJSONObject("area").getString("title"));
                    edit_xueli.setText(getEducation(jsonOBJ.getString("education_id")));
                    edit_jingyan.setText(getWorkYear(jsonOBJ.getString("year_id")));
                    edit_miaoshu.setText(jsonOBJ.getString("account_info"));
                    edit_people.setText(jsonOBJ.getString("contact_name"));
                    edit_phone.setText(jsonOBJ.getString("contact_tel"));
                    // Each list is reset and seeded at index 0 with the code from the json, so
                    // submitting without picking again resends the stored codes.
                    items_jingyan.clear();
                    items_jingyan.add(jsonOBJ.getString("year_id"));
                    items_xueli.clear();
                    items_xueli.add(jsonOBJ.getString("education_id"));
                    items_xinzi.clear();
                    items_xinzi.add(jsonOBJ.getString("pay_id"));
                    items_diqu.clear();
                    // items_diqu ends up as [province code, city code, area code, joined title];
                    // the upload sends indexes 0 to 2 and onRestart shows index 3.
                    items_diqu.add(jsonOBJ.getJSONObject("province").getString(
                            "code"));
                    items_diqu.add(jsonOBJ.getJSONObject("city").getString(
                            "code"));
                    items_diqu.add(jsonOBJ.getJSONObject("area").getString(
                            "code"));
                    items_diqu.add(jsonOBJ.getJSONObject("province").getString(
                            "title")
                            + jsonOBJ.getJSONObject("city").getString("title")
                            + jsonOBJ.getJSONObject("area").getString("title"));
                }
                catch (Exception e)
                {
                }
            }
        }
        // ***************显示修改的信息**********************

        edit_xinzi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Started without a request code, so no result comes back through
                // onActivityResult; onRestart shows whatever label items_xinzi then holds at index
                // 1.
                Intent mainIntent = new Intent(getContext(),
                        XinZiActivity.class);
                mainIntent.putExtra("title", "请选择薪资");
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        edit_quyu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent mainIntent = new Intent(getContext(),
                        ProvinceActivity.class);
                mainIntent.putExtra("title", "请选择区域");
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        edit_xueli.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent mainIntent = new Intent(getContext(),
                        XueLiActivity.class);
                mainIntent.putExtra("title", "请选择学历");
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        edit_jingyan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent mainIntent = new Intent(getContext(),
                        JobYearActivity.class);
                mainIntent.putExtra("title", "请选择工作经验");
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        edit_miaoshu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing miaoshu first means onRestart leaves the description field alone unless
                // miaoshu is non-empty again by then; the current text is passed along so it can
                // be edited.
                miaoshu = "";
                Intent mainIntent = new Intent(getContext(),
                        MiaoShuActivity.class);
                mainIntent.putExtra("title", "个人简历");
                mainIntent.putExtra("miaoshu", edit_miaoshu.getText()
                        .toString());
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        checkBox = (CheckBox) findViewById(R.id.newfindjob_edit_job_check);
        xieyiText = (TextView) findViewById(R.id.newfindjob_edit_job_checktitle);
        enter_btn = (Button) findViewById(R.id.newfindjob_edit_job_button);
        enter_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isEmpty returns true when every check passes, and only then is the confirmation
                // dialog shown.
                if (isEmpty())
                {
                    Util.showDialog(getContext(), "发布图文广告",
                            "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null,
                            new Handler()
                            {
                                @Override
                                public void dispatchMessage(Message msg)
                                {
                                    // Only a message whose what is 1 starts the upload; any other
                                    // value does nothing here.
                                    if (msg.what == 1)
                                    {
                                        try
                                        {
                                            // The overlay goes up before the background post
                                            // starts; the reply handler hides it once a reply has
                                            // been parsed.
                                            showProgress(true);
                                            upLoadByAsyncHttpClient();
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                }
            }
        });
        xieyiText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent mainIntent = new Intent(getContext(),
                        AgreementActivity.class);
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * 功能说明：上传发布信息及图片
     * 
     * @throws IOException
     */
    private void upLoadByAsyncHttpClient() throws IOException
    {
        // Text fields go into params, and photo files go into files under keys image0, image1 and
        // so on.
        Map<String, String> params = new HashMap<String, String>();
        Map<String, File> files = new HashMap<String, File>();
        String json_string = getIntent().getStringExtra("json");
        // ware_id is added only when editing an existing listing whose json parses and contains
        // that key.
        if (!json_string.equals("0"))
        {
            if (checkjson(json_string))
            {
                try
                {
                    JSONObject jsonOBJ = new JSONObject(json_string);
                    params.put("ware_id", String.valueOf(jsonOBJ
                            .getString("ware_id")));
                }
                catch (Exception e)
                {
                }
            }
        }
        // Reads the paths saved by onActivityResult. With img_size 2, this adds image0 from img_0
        // and image1 from img_1; a missing path falls back to "-".
        for (int j = 0; j < sharePre.getInt("img_size", 0); j++)
        {
            File file = new File(sharePre.getString("img_" + j, "-"));
            files.put("image" + j, file);
        }
        // Typed text is trimmed before it is sent.
        params.put("title", String.valueOf(edit_title.getText().toString()
                .trim()));
        params.put("job_title",
                String.valueOf(edit_name.getText().toString().trim()));
        // Index 0 of each list (three codes for region) is filled either from the edit JSON or by
        // a picker; salary, experience and education left unpicked are sent empty.
        params.put("pay_id", items_xinzi.isEmpty() ? "" : String.valueOf(items_xinzi.get(0)));
        params.put("province_id", String.valueOf(items_diqu.get(0)));
        params.put("city_id", String.valueOf(items_diqu.get(1)));
        params.put("area_id", String.valueOf(items_diqu.get(2)));
        params.put("year_id", items_jingyan.isEmpty() ? "" : String.valueOf(items_jingyan.get(0)));
        params.put("education_id", items_xueli.isEmpty() ? "" : String.valueOf(items_xueli.get(0)));
        params.put("account_info",
                String.valueOf(edit_miaoshu.getText().toString().trim()));
        params.put("contact_name",
                String.valueOf(edit_people.getText().toString().trim()));
        params.put("contact_tel", edit_phone.getText().toString().trim());
        // Device id and coordinates come from preferences and are sent as empty strings if they
        // were never stored.
        params.put("device_id", sharePre.getString("imei", ""));// 获取imei
        params.put("lat", sharePre.getString("latitude", ""));// 获取坐标
        params.put("lon", sharePre.getString("longitud", ""));

        // The callback handles the server reply; a null or non-JSON reply is not acted on.
        postDataInBackground(Urlstr
                + "PushRentingHouse/SetApply.json", params, files, new OnPosted()
        {
            @Override
            public void onPosted(String response)
            {
                if (response != null)
                {
                    if (checkjson(response))
                    {
                        try
                        {
                            JSONObject json = new JSONObject(response);
                            // A success status ends the flow; any other status shows the server's
                            // message and keeps the form open for another try.
                            if (json.getString("status").equals("success"))
                            {
                                // onRestart copies labels from these lists and from miaoshu into
                                // the fields, so clearing them drops the values just posted.
                                items_diqu.clear();// 使用完区域属性后，要将它清空
                                items_xinzi.clear();// 使用完,要将它清空
                                items_xueli.clear();// 使用完,要将它清空
                                items_jingyan.clear();// 使用完,要将它清空
                                miaoshu = "";// 使用完,要将它清空
                                // Opens the home screen, closes this screen, then calls exit on
                                // the MyApplication instance this screen registered with in
                                // onCreate.
                                Intent mainIntent = new Intent(getContext(),
                                        HomeTabHostAcitivity.class);
                                startActivity(mainIntent);
                                NewJobFindEditActivity.this.finish();
                                MyApplication.getInstance().exit();
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                // Removes slots 0 to 2, the three thumbnails Update can show, plus
                                // the count, so the upload loop finds no photos for the next form.
                                sharePre.edit().remove("img_" + 0).commit();// 将路径删除
                                sharePre.edit().remove("img_" + 1).commit();// 将路径删除
                                sharePre.edit().remove("img_" + 2).commit();// 将路径删除
                                sharePre.edit().remove("img_size").commit();// 删除图片数量
                            }
                            else
                            {
                                ToastUtil.show(getContext(), json.getString("message")
                                        .toString());
                            }
                            // Reached for a parsed reply, success or not.
                            showProgress(false);
                        }
                        catch (JSONException e)
                        {
                            // A reply missing status or message goes to postFailed.
                            e.printStackTrace();
                            postFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * 校验输入，全部有效时返回true
     */
    private boolean isEmpty()
    {
        boolean b = false;
        // Checks run in order and stop at the first failure, which shows one toast; an unticked
        // agreement box reports only that, even when every field is empty.
        if (!checkBox.isChecked())
        {
            ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
        }
        else if ("".equals(edit_title.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "招聘标题不能为空！");
        }
        else if ("".equals(edit_name.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "职位名称不能为空！");
        }
        else if ("".equals(edit_quyu.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "所在区域不能为空！");
        }
        else if ("".equals(edit_people.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "联系人不能为空！");
        }
        else if ("".equals(edit_phone.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "联系电话不能为空！");
        }
        else if (!checkMobile(edit_phone.getText().toString().trim()))
        {
            ToastUtil.show(getContext(), "联系电话格式不正确！");
        }
        else
        {
            b = true;
        }
        return b;
    }

    // 将图片转换成byte[]
    private byte[] UploadImage(Bitmap b)
    {
        int bytes = b.getWidth() * b.getHeight() * 4;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes);

        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try
        {
            baos.flush();
            baos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        byte[] buff = baos.toByteArray();
        return buff;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 delivers a Bitmap under the extras key data; other request codes are
        // ignored here.
        if (requestCode == 1)
        {

            System.out.println("onActivityResult==>>   "
                    + sharePre.getInt("img_size", 0));
            if (resultCode == RESULT_OK)
            {
                String sdStatus = Environment.getExternalStorageState();
                // Without mounted external storage, the photo is dropped and nothing is recorded.
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
                {

                    Log.i("TestFile", "SD card is not avaiable/writeable right now.");
                    return;
                }
                else
                {
                    // Names use second resolution and HH, the 24-hour field.
                    DateFormat df = new DateFormat();
                    String name = df.format("yyyyMMdd_HHmmss",
                            Calendar.getInstance(Locale.CHINA))
                            + ".jpg";
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    // ************旋转图片****************
                    if (bitmap != null)
                    {
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();
                        System.out.println("宽 = " + w + "   ,高 = " + h);
                        // Portrait bitmaps are turned 270 degrees so no stored photo is taller
                        // than it is wide; for example, 120x160 becomes 160x120. A null bitmap
                        // ends the method.
                        if (h > w)
                        {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(270f);
                            // 得到新的图片
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                        }
                    }
                    else
                    {
                        return;
                    }
                    // ************旋转图片****************
                    FileOutputStream fos = null;
                    // Photos are written to the fixed folder /sdcard/kgg/, which is created if
                    // missing.
                    File f = new File("/sdcard/kgg/");
                    f.mkdirs();
                    String fileName = "/sdcard/kgg/" + name;
                    try
                    {
                        fos = new FileOutputStream(fileName);
                        // Quality 100 keeps maximum JPEG quality; if the file can't be opened, the
                        // method returns before any path is recorded.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                    finally
                    {
                        if (fos != null)
                        {
                            try
                            {
                                fos.flush();
                                fos.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A path is recorded only while the count is below photoNum, and it goes in
                    // the next free slot. For example, img_size 1 stores img_1, raises the count
                    // to 2 and draws slot 1. At the limit, the file is written but not listed.
                    if (sharePre.getInt("img_size", 0) < photoNum)
                    {
                        sharePre.edit().putString(
                                "img_" + sharePre.getInt("img_size", 0),
                                fileName).commit();// 将路径保存起来
                        sharePre.edit()
                                .putInt("img_size",
                                        sharePre.getInt("img_size", 0) + 1)
                                .commit();// 保存图片数量
                        Update(bitmap, sharePre.getInt("img_size", 0) - 1);
                    }

                }
            }
        }
    }

    /**
     * 刷新界面列表显示
     */
    private void Update(Bitmap bitmap, int state)
    {
        // Any call switches from the empty add area to the thumbnail row; state is the slot index
        // 0 to 2, and any other value changes only that visibility.
        addPicLayout.setVisibility(View.GONE);
        picArrLayout.setVisibility(View.VISIBLE);
        System.out.println("State = " + state);
        switch (state)
        {
            case 0:

                listImage_one.setVisibility(View.VISIBLE);
                listImage_one.setImageBitmap(bitmap);
                // Tapping a thumbnail opens PhotoPicActivity with its slot index as ID.
                listImage_one.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent in = new Intent();
                        in.setClass(getContext(), PhotoPicActivity.class);
                        in.putExtra("ID", 0);
                        startActivity(in);
                    }
                });

                // When slot 0 holds the last photo, show the add tile and blank slots 1 and 2 so
                // no thumbnail beyond the current count stays on screen.
                if (sharePre.getInt("img_size", 0) == 1)
                {

                    listImage_add.setVisibility(View.VISIBLE);
                    listImage_three.setVisibility(View.GONE);
                    listImage_three.setImageBitmap(null);
                    listImage_two.setVisibility(View.GONE);
                    listImage_two.setImageBitmap(null);
                }
                break;
            case 1:

                listImage_two.setVisibility(View.VISIBLE);
                listImage_two.setImageBitmap(bitmap);
                listImage_two.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent in = new Intent();
                        in.setClass(getContext(), PhotoPicActivity.class);
                        in.putExtra("ID", 1);
                        startActivity(in);
                    }
                });
                // Same rule for slot 1 as the last photo: show the add tile and blank slot 2.
                if (sharePre.getInt("img_size", 0) == 2)
                {
                    listImage_add.setVisibility(View.VISIBLE);
                    listImage_three.setVisibility(View.GONE);
                    listImage_three.setImageBitmap(null);
                }
                break;
            case 2:
                // A third photo fills the row, so the add tile is hidden.
                listImage_add.setVisibility(View.GONE);
                listImage_three.setVisibility(View.VISIBLE);
                listImage_three.setImageBitmap(bitmap);
                listImage_three.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent in = new Intent();
                        in.setClass(getContext(), PhotoPicActivity.class);
                        in.putExtra("ID", 2);
                        startActivity(in);
                    }
                });
                break;
        }
    }

    @Override
    protected void onRestart()
    {

        // Thumbnails are rebuilt only when PhotoPicActivity.index isn't -1 or PHOTO_STATE is 20;
        // otherwise the row stays as it was drawn.
        if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20)
        {

            System.out.println("onRestart==>>   "
                    + sharePre.getInt("img_size", 0));
            if (sharePre.getInt("img_size", 0) > 0)
            {
                // Each saved path is decoded and redrawn in slot order, so the last slot's Update
                // call decides whether the add tile shows. No slot is redrawn when img_size
                // exceeds photoNum.
                for (int i = 0; i < sharePre.getInt("img_size", 0); i++)
                {
                    if (sharePre.getInt("img_size", 0) <= photoNum)
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(sharePre
                                .getString("img_" + i, "-"));
                        Update(bitmap, i);
                    }
                    System.gc();
                }

            }
            else
            {
                // With no saved photos, show the empty add area again, hide the thumbnail row and
                // blank the second and third thumbnails.
                addPicLayout.setVisibility(View.VISIBLE);
                picArrLayout.setVisibility(View.GONE);
                listImage_add.setVisibility(View.GONE);
                listImage_three.setVisibility(View.GONE);
                listImage_three.setImageBitmap(null);
                listImage_two.setVisibility(View.GONE);
                listImage_two.setImageBitmap(null);
                System.gc();
            }
        }
        // Index 1 holds the display label and index 0 the code. onCreate seeds only index 0, so an
        // unchanged salary keeps the text set from getXinzi.
        if (items_xinzi.size() > 1)
        {
            edit_xinzi.setText(items_xinzi.get(1).toString());
        }
        if (items_xueli.size() > 1)
        {
            edit_xueli.setText(items_xueli.get(1).toString());
        }
        // For region, the label sits at index 3, after the three codes; edit mode in onCreate
        // fills all four.
        if (items_diqu.size() > 3)
        {
            edit_quyu.setText(items_diqu.get(3).toString());
        }
        if (items_jingyan.size() > 1)
        {
            edit_jingyan.setText(items_jingyan.get(1).toString());
        }
        // An empty miaoshu leaves the description field as it is.
        if (!miaoshu.equals(""))
        {
            edit_miaoshu.setText(miaoshu);
        }

        System.gc();
        super.onRestart();
    }

    /**
     * 在需要使用context的地方
     * 
     * @return
     */
    @Override
    protected Context getContext()
    {
        // Returns the activity itself, which is used here for toasts, dialogs and intents.
        return this;
    }

    /**
     * 加载对话框
     */
    @Override
    public void showProgress(boolean isShow)
    {
        // Does nothing if the overlay view was not found or has not been assigned yet.
        if (Layout_progress != null)
        {
            if (isShow)
            {
                Layout_progress.setVisibility(View.VISIBLE);
            }
            else
            {
                Layout_progress.setVisibility(View.GONE);
            }
        }
    }
}
