/*
 * Serves as a launch screen: onCreate keeps the screen on, opens AppActivity at once and finishes.
 * The other members form a version and resource update flow. That flow reads version numbers from
 * text files, compares the bundled assets with copies in the app's internal files folder, and sets
 * mCurVersion. mHandler drives the steps on the thread that built it. A FILECHEACKOVER message
 * runs cheackNewVersion on a worker thread, which answers with NETCHEACKOVER. That message either
 * opens AppActivity or, given URLs and a size, asks whether to download, weighing Wi-Fi against
 * mobile data and bytes already fetched, before handing off to DownloadActivity.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrotor.mht2gp.R;
import com.ixrotor.netsdk.download.DownloadActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class initAtivity extends Activity
{
    /**
     * Unzip progress bar and its count label; only the SHOWUNZIPPECENT message touches them, and
     * it makes both visible first.
     */
    private ProgressBar  mUnZipBar;
    private TextView mTextViewPecent, mTextViewUnZip;

    /**
     * At most one progress dialog is held; dissMissProgress nulls it so the next showProgress
     * builds a new one.
     */
    public ProgressDialog mProgressDialog = null;

    /**
     * Static so that the static showDialogMessage can build dialogs; the handler and the file
     * checks also use it as their Context.
     */
    static Context mContext;
    static String m_package;

    private final static int SRC_VERSIONID = 0;
    /**
     * Version used to name download folders and passed to DownloadActivity; cheackVersion sets it
     * from the bundled file, then raises it to the stored one when that is not older.
     */
    int mCurVersion;

    /**
     * When true, getAlreadyDownLength also counts the files under ixrotor/<mCurVersion> on
     * external storage.
     */
    boolean downloadapk = false;
    boolean unzipOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hands straight off to AppActivity; finishing removes this activity from the back stack,
        // so Back does not return to it.
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only when the asset src.txt cannot be opened or read and the stored version.txt
     * yields no version. exitsrc starts true, so an empty src.txt still counts as present; ver2
     * stays -1 when the stored file is missing or not a number. Example: no src.txt and no
     * version.txt gives true; no src.txt but a stored 3 gives false.
     */
    private boolean cheackIsClearData(){
        AssetManager asstmanger = this.getAssets();
        boolean exitsrc = true;
        int ver2 = -1;
        try{
            InputStream instream = asstmanger.open("src.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            String version = reader.readLine();
            reader.close();
            if(version != null && version.length()>0){
                exitsrc = true;
            }
        } catch (Exception e){
            e.printStackTrace();
            exitsrc = false;
        }

        String fileDir = mContext.getFilesDir().getAbsolutePath();
        try{
            FileInputStream instreamversion = new FileInputStream(fileDir+"/version.txt");
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(instreamversion));
            String version2 = reader2.readLine();
            reader2.close();
            ver2 = Integer.parseInt(version2);
        } catch(Exception e){
            e.printStackTrace();
        }

        Log.i("tag", "exitsrc:" + exitsrc);
        Log.i("tag", "ver2:" + ver2);

        if(exitsrc == false && ver2 == -1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Overwrites version.txt in the files folder with the decimal text of version, so 12 becomes
     * the characters "12". Returns false if any step throws.
     */
    private boolean changeVersion(int version){
        String fileDir = this.getFilesDir().getAbsolutePath();
        try{
            FileOutputStream out = new FileOutputStream(fileDir+"/version.txt");
            out.write((""+version).getBytes());
            out.flush();
            out.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the n bytes each read filled;
     * it neither flushes nor closes, so the caller owns both streams.
     */
    private void writeTo(InputStream instream, OutputStream outstream) throws IOException{
        byte buf[] = new byte[1024];
        int n;
        while ((n = instream.read(buf, 0, 1024)) != -1){
            outstream.write(buf, 0, n);
        }
    }

    /**
     * Copies the asset libcocos2dcpp.so into lib/ under the files folder, creating lib when
     * absent; an IOException is printed and the copy stops where it failed.
     */
    public void writeLibFile(){
        AssetManager asstmanger = this.getAssets();
        InputStream instream = null;
        OutputStream outstream = null;
        String fileDir = mContext.getFilesDir().getAbsolutePath();
        try{
            instream = asstmanger.open("libcocos2dcpp.so");
            File dir = new File(fileDir + "/" + "lib");
            if(!dir.exists()){
                dir.mkdir();
            }
            outstream = new FileOutputStream(fileDir+"/lib/" + "libcocos2dcpp.so");
            byte buf[] = new byte[1024];
            int n;
            while ((n = instream.read(buf, 0, 1024)) != -1){
                outstream.write(buf, 0, n);
            }
            outstream.flush();
            instream.close();
            outstream.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled asset version.txt, and returns at once if that fails. It always returns
     * false, so callers learn the outcome only through mCurVersion and the files it removes.
     */
    private boolean cheackVersion(){
        AssetManager asstmanger = this.getAssets();
        int ver = -1;
        try{
            InputStream instream = asstmanger.open("version.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            String version = reader.readLine();
            reader.close();
            // An empty first line leaves ver at -1 and mCurVersion unchanged.
            if(version != null && version.length() > 0){
                ver = Integer.parseInt(version);
                mCurVersion = ver;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        String fileDir = mContext.getFilesDir().getAbsolutePath();
        try{
            FileInputStream instreamversion = new FileInputStream(fileDir+"/version.txt");
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(instreamversion));
            String version2 = reader2.readLine();
            // Any read or parse failure, such as no stored file yet, is printed and leaves
            // mCurVersion at the bundled value.
            int ver2 = Integer.parseInt(version2);
            reader2.close();
            instreamversion.close();

            // An older stored version means the unpacked resources are stale
            if(ver2 < ver){
                // Example: bundled 5 and stored 3 hands res to FileUtils.deltFile, deletes
                // version.txt and keeps 5; stored 7 sets mCurVersion to 7.
                File f = new File(fileDir+"/res");
                FileUtils.deltFile(f);
                File fver = new File(fileDir + "/version.txt");
                fver.delete();
            }else{
                mCurVersion = ver2;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns 1 for an active, connected network whose type name is WIFI in any letter case, 0 for
     * any other connected type, and -1 when nothing is connected.
     */
    private int cheackNetType(){
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        int rtn = -1;
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            String type = networkInfo.getTypeName();
            if(type.equalsIgnoreCase("WIFI")){
                rtn = 1;
            } else {
                rtn = 0;
            }

        }

        return rtn;
    }

    /**
     * Posts NETCHEACKOVER with arg1 -1 and no payload, so the handler always takes its
     * open-AppActivity branch. It runs on a worker thread, and sendToTarget queues the message on
     * mHandler's thread.
     */
    private void cheackNewVersion(int curversion) {
        Log.i("tag", "curversion:"+curversion);
        this.mHandler.obtainMessage(HANDLER_IDX_NETCHEACKOVER, -1, -1).sendToTarget();
    }

    /**
     * Values of Message.what that mHandler dispatches on.
     */
    static final int HANDLER_IDX_FILECHEACKOVER = 1;
    static final int HANDLER_IDX_NETCHEACKOVER = 2;
    static final int HANDLER_IDX_REDOWNLOADPACKAGE = 3;
    static final int HANDLER_IDX_SHOWUNZIPPECENT = 4;
    static final int HANDLER_IDX_SHOWDIALGMESSAGE = 5;

    /**
     * Shows a non-cancelable alert whose only button just closes it; it builds on the static
     * mContext.
     */
    private static void showDialogMessage(String obj){
        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
                .setMessage(obj)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }
    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructed this activity.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (HANDLER_IDX_SHOWDIALGMESSAGE == msg.what) {
                showDialogMessage((String) msg.obj);
            } else if (msg.what == HANDLER_IDX_SHOWUNZIPPECENT) {
                mTextViewPecent.setVisibility(View.VISIBLE);
                mUnZipBar.setVisibility(View.VISIBLE);
                // Turns the fraction unzipped into a percentage: 30 of 120 gives 0.25 and a bar
                // value of 25.
                float p = (float) ZipFileUtils.m_unzipNum / (ZipFileUtils.m_fileSizeInZip);
                mUnZipBar.setProgress((int) (p * 100));
                mTextViewPecent.setText(ZipFileUtils.m_unzipNum + "/" + ZipFileUtils.m_fileSizeInZip);
            } else if (msg.what == HANDLER_IDX_FILECHEACKOVER)
            {
                // Replaces any open progress dialog with an update-check one before the check
                // starts off the UI thread.
                dissMissProgress();
                showProgress(mContext, "检测更新...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cheackNewVersion(mCurVersion);
                    }
                }).start();

            } else if (msg.what ==  HANDLER_IDX_NETCHEACKOVER)
            {
                dissMissProgress();
                // A negative arg1 means nothing to fetch; otherwise obj must carry the URL array,
                // and the data Bundle must carry a float filesize in the megabytes shown as M.
                if (msg.arg1 < 0)
                {
                    Intent intent = new Intent(mContext, AppActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Bundle data = msg.getData();
                    float filesize = data.getFloat("filesize");
                    // Adds 0.5 to the received size, so 1.2 is shown as 1.7M; the kb branch below
                    // needs a received size under 0.
                    filesize = (float) (filesize+0.5);

                    // On Wi-Fi the plain confirm dialog is used; otherwise this dialog warns about
                    // mobile data and offers the settings screen.
                    if(cheackNetType() == 1)
                        ShowDownLoadDialog((String[])msg.obj, filesize);
                    else
                    {
                        final String xiazai = mContext.getResources().getString(R.string.jn_suredownload);
                        final String goset = mContext.getResources().getString(R.string.jn_goset);
                        String sizestr = "(文件大小:";

                        {
                            if (filesize < 0.5)
                            {
                                sizestr += filesize*1024+"kb";
                            }
                            else
                            {
                                sizestr+=filesize+"M";
                            }

                            long len = getAlreadyDownLength();
                            float fltsize;
                            if (len > 0)
                            {
                                int tempint;
                                // Converts bytes to MB truncated to one decimal: 1,572,864 bytes
                                // gives 1.5M, while 300,000 bytes gives 0.28, then 0.2, shown as
                                // about 204.8kb.
                                fltsize = (float) (len/1024.0/1024.0);
                                tempint = (int) (fltsize*10);
                                fltsize = (float) (tempint/10.0);
                                sizestr+=",已下载";
                                if (fltsize < 0.5)
                                {
                                    sizestr += fltsize*1024+"kb";
                                }
                                else
                                {
                                    sizestr+=fltsize+"M";
                                }
                            }
                            sizestr += ")";
                        }

                        String msgstr = mContext.getResources().getString(R.string.jn_downloadwithoutwifi);
                        // msg is recycled once handleMessage returns, so the URLs are taken now for
                        // the click below.
                        final String[] urls = (String[]) msg.obj;
                        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
                                .setMessage(msgstr+sizestr)
                                .setNegativeButton(goset, new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent;

                                        // API 11 and 12 get the wireless settings action, above 13
                                        // the general settings screen, and 13 or below 11 an
                                        // explicit WirelessSettings component.
                                        if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
                                        {
                                            intent = new Intent("android.settings.WIRELESS_SETTINGS");
                                        }
                                        else
                                        {
                                            if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
                                            {
                                                intent = new Intent("android.settings.SETTINGS");
                                            }
                                            else
                                            {
                                                intent = new Intent();
                                                intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                                            }
                                        }
                                        // Both buttons finish this activity, so going to settings
                                        // also ends the flow here.
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                    .setPositiveButton(xiazai, new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           Log.i("tag", "start download");

                                           // Starts the download with the URLs captured above and
                                           // the current version, then closes this activity.
                                           Intent intentdownload = new Intent(mContext, DownloadActivity.class);
                                           intentdownload.putExtra("urls", urls);
                                           intentdownload.putExtra("curversion", mCurVersion);
                                           startActivity(intentdownload);
                                           finish();
                                       }

                                   })
                                        .create().show();
                    }
                }
            }
        }

    };

    /**
     * Reuses the held dialog when present; it is indeterminate and cannot be cancelled, so only
     * dissMissProgress closes it.
     */
    private void showProgress(Context context,String msg){
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(context);
        }
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    private void dissMissProgress(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Sums the sizes of the direct entries in downloadtemp/<mCurVersion> without descending into
     * subfolders. It returns 0 when that folder is missing. With downloadapk set, it also adds the
     * files in ixrotor/<mCurVersion> on external storage.
     */
    private long getAlreadyDownLength()
    {
        long len = 0;

        {
            // Partly fetched files are kept per version, so a different mCurVersion is counted
            // from a different folder.
            String m_downLoadPath=this.getFilesDir().getAbsolutePath() + "/downloadtemp/" + mCurVersion;
            File dir=new File(m_downLoadPath);
            if(!dir.exists())
                return  0;

            File[] listfile = dir.listFiles();
            for (int i=0;i<listfile.length;i++)
            {
                len += listfile[i].length();
            }


            if (downloadapk)
            {
                String apkpath = Environment.getExternalStorageDirectory() + "/ixrotor/"+mCurVersion;
                File dir2 = new File(apkpath);
                if(dir2.exists())
                {
                    File[] listfile2 = dir2.listFiles();
                    for (int i=0;i<listfile2.length;i++)
                    {
                        len += listfile2[i].length();
                    }
                }
            }
        }

        return len;
    }

    /**
     * Builds the Wi-Fi prompt from the URL count, the size and any amount already fetched, using
     * the same kb/MB rounding as the handler.
     */
    private void ShowDownLoadDialog(final String[] urls, float filesize)
    {
        String msg = "有新的资源要更新,";

        msg +="需要下载"+urls.length+"个文件";

        if (filesize < 0.5)
        {
            msg += "总大小"+filesize*1024+"kb";
        }
        else
        {
            msg += "总大小"+filesize+"M";
        }

        {

            long len=getAlreadyDownLength();
            float fltsize;
            if (len > 0)
            {

                int tempint;
                fltsize = (float) (len/1024.0/1024.0);
                tempint = (int) (fltsize*10);
                fltsize = (float) (tempint/10.0);
                if (fltsize < 0.5)
                {
                    msg += "(已下载"+fltsize*1024+"kb)";
                }
                else
                    msg += "(已下载"+fltsize+"M)";
            }
        }

        msg += ",确定要下载?";

        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
                .setMessage(msg).setNegativeButton("确定", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intentdownload = new Intent(mContext, DownloadActivity.class);
                intentdownload.putExtra("urls", urls);
                intentdownload.putExtra("curversion", mCurVersion);
                startActivity(intentdownload);
                finish();
            }
        })
        .setPositiveButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }

        })
                .create().show();
    }
}
