/*
 * Downloads an ordered list of update files named in the launching Intent, one at a time on worker
 * threads, resuming partial files with HTTP Range requests, then installs each one by its name. An
 * APK goes to the package installer, assets.zip is unzipped into files/res, libcocos2dcpp.so is
 * copied into files/lib, and version.txt is copied into files only after the other installs allow
 * it. Worker threads report only through handler message codes (2 progress, 3 file done, 4 zip
 * done, 5 lib done, -1 failure), and the handler starts the next download and decides when to
 * launch initAtivity. The flag fields are state shared by the UI thread, the download thread and
 * the progress poller; pausing sets mInBackround to stop both workers, and onResume restarts the
 * current file.
 */
package com.ixrotor.netsdk.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrotor.mht2gp.R;
import com.ixrotor.netsdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.cpp.ZipFileUtils;
import org.cocos2dx.cpp.initAtivity;

public class DownloadActivity extends Activity { 
   
	private TextView resultView;
	private ProgressDialog mProgressDialog=null;
	private ProgressBar progressBar;
	/**
	 * Fraction from 0 to 1 of the current file, written by the download thread and read every 300
	 * ms by the poller thread.
	 */
	private float downpecent=0;
	private EditText downloadpathText;
	/**
	 * Update URLs in download order from the "urls" extra; m_downLoadIdx is advanced by the
	 * handler as each file finishes, so it equals m_urls.length once every file is done.
	 */
	private String[] m_urls;
	private int  m_downLoadIdx=0;
	private int m_iscopyFileNum=0;
	private boolean m_isDownLoadFile=false;
	private String m_downLoadPath;
	private int mCurVersion;
	/**
	 * Set on pause and on destroy; it ends the poller loop and makes the download loop return
	 * early, leaving the partial file for onResume to continue.
	 */
	private boolean mInBackround=false;
	private boolean mIsCopyLibFile=false;
	private boolean mIsCopyZipFile=false;
	private boolean mIsCopyTxtFile=false;
	private boolean mIsCopyingLibFile=false;
	private boolean mIsCopyingZipFile=false;
    /**
     * Name of the downloaded version.txt, kept so cheackOver can be retried after the zip or lib
     * copy finishes.
     */
    private String mTxtFileName=null;
    private boolean mHasProgressThread=false;
    private boolean mDownLoadFinish=false;
    /**
     * Marks the one download thread whose results count; a thread that no longer matches stops
     * reading and sends no completion message.
     */
    private volatile Thread mDownLoadThread=null;

	/* 更新进度条 */ 
	private Handler handler = new Handler() {
			         
			@Override
			public void handleMessage(Message msg) {
					switch (msg.what) { 
					case 1:
						progressBar.setProgress( msg.getData().getInt("size") );
						// The ratio is clamped to 1 and then scaled, e.g. progress 37 of max 100
						// gives 0.37 and the text 37.
						float num = (float)progressBar.getProgress()/progressBar.getMax();
						if(num>1){
							num=1;
						}
						int result = (int)(num * 100);//计算进度
						if(result>100){
							result=100;
						}
						resultView.setText(""+ result);
						if(progressBar.getProgress()==progressBar.getMax()){ //下载完成
							Toast.makeText(DownloadActivity.this, R.string.jn_success, Toast.LENGTH_LONG).show();
						}
						break; 
						case 2:
							// Case 2 comes from the poller, and "size" here is a fraction, not a
							// byte count.
							progressBar.setProgress((int) (100*msg.getData().getFloat("size")) );
						    float pecent=msg.getData().getFloat("size");
						    // Truncates to four decimal places before display, e.g. 0.123456
						    // becomes 1234 and then 0.1234.
						    int temp=(int) (pecent*10000);
						    pecent =(float) (temp/10000.0);
						    if(pecent>1)
						    {
						        pecent=1;
						    }
							resultView.setText("" + 100*pecent );
							break; 
							// Case 3: a file finished or was already complete on disk; msg.obj is
							// its name, and a substring match picks how it is installed.
							case 3:
								progressBar.setProgress( 100 );
								resultView.setText("100" );
								m_isDownLoadFile=false;
								
								String  fielname=(String)msg.obj;
								
								if(fielname.contains(".apk"))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW ); 
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
									String apkpath = Environment.getExternalStorageDirectory()+"/ixrotor/"+mCurVersion;
									String savedir=apkpath+"/"+fielname;
									Log.i("tag", "savedir:"+savedir);
									// The APK is read from external storage under
									// ixrotor/<version>, the folder urlDownloadToFile writes it
									// to; the activity then finishes, so any remaining URLs are
									// not downloaded.
									intent.setDataAndType(Uri.parse("file://" + savedir), "application/vnd.android.package-archive");
									DownloadActivity.this.startActivity(intent);
									m_downLoadIdx++;
									finish();
									break;
								}
								else if(fielname.contains("version.txt"))
								{
									m_downLoadIdx++;
								
									// Remembering the name lets later zip or lib completions retry
									// the version.txt copy.
									mTxtFileName=fielname;
									cheackOver(mTxtFileName);
								}
								else if(fielname.contains("assets.zip"))
								{
									m_downLoadIdx++;
									// Extraction runs in the background and reports back with
									// message 4; the download folder is passed, not the zip path.
									copyZipFile(m_downLoadPath,DownloadActivity.this);
								}
								else if(fielname.contains("libcocos2dcpp.so"))
								{
									m_downLoadIdx++;
									copyLibFile(m_downLoadPath+"/"+fielname,DownloadActivity.this);
								}
								else
								{
									Log.i("tag", "wrong file name:"+fielname);
									m_downLoadIdx++;
								}
								
								
								// Downloads are strictly sequential: the next URL starts only
								// after the previous one's message 3.
								if(m_downLoadIdx<m_urls.length)
								{
								    File filesave=new File(m_downLoadPath);
									download(m_urls[m_downLoadIdx], filesave);	   //启动文件下载线程												
								}
								else
								{
								    // This stops the poller. If version.txt is already copied the
								    // update is complete; otherwise a blocking dialog waits for
								    // message 4 or 5 to finish the copies.
								    mDownLoadFinish=true;
								    if(mIsCopyTxtFile)
									{
						                Intent intent=new Intent(DownloadActivity.this,initAtivity.class);
									    DownloadActivity.this.startActivity(intent);
 									    finish();
									
									}
								    else
								    {
								        showProgress(DownloadActivity.this, "请稍后,正在处理文件...");
								    }
								
								}
							    
								break; 
								
								// Case 4: assets.zip was extracted and removed; retry the
								// version.txt copy and launch initAtivity if it succeeded.
								case 4:
							       
									mIsCopyZipFile=true;
									cheackOver(mTxtFileName);
									 if(mIsCopyTxtFile)
										{
							                Intent intent=new Intent(DownloadActivity.this,initAtivity.class);
										    DownloadActivity.this.startActivity(intent);
	 									    finish();
										
										}
 								
									
									break; 
								
								// Case 5: the same as case 4, for the library copy.
								case 5:
									mIsCopyLibFile=true;
									cheackOver(mTxtFileName);
									if(mIsCopyTxtFile)
									{
						                Intent intent=new Intent(DownloadActivity.this,initAtivity.class);
									    DownloadActivity.this.startActivity(intent);
									    finish();
									}
								    
								
									break; 
								
								// Every failure path ends in a dialog whose only button exits the
								// process.
								case -1:
									Toast.makeText(DownloadActivity.this, R.string.jn_error, Toast.LENGTH_LONG).show(); 
									showDownLoadFaild();
									break; 	
					} 
					        
			} 
			};
			    
			
			/**
			 * The copy runs only when both the lib and zip copies are done, or when every URL is
			 * downloaded, there are fewer than three URLs and at least one copy is done. Example:
			 * with the two URLs version.txt and assets.zip, m_downLoadIdx is 2 after both
			 * download, so the copy proceeds once mIsCopyZipFile is set; with three URLs both
			 * copies must be done. A null or other name only logs.
			 */
			private void cheackOver(String textfileName)
			{
				if(textfileName != null && textfileName.length()>0 && textfileName.contains("version.txt"))
				{
					boolean cancopydata=false;
					if(m_downLoadIdx >=m_urls.length && m_urls.length<3 &&(mIsCopyLibFile || mIsCopyZipFile))
					{
						cancopydata=true;
					}
					Log.i("tag", "m_downLoadIdx:"+m_downLoadIdx);
					Log.i("tag", "m_urls.length:"+m_urls.length);
					Log.i("tag", "cancopydata:"+cancopydata);
					Log.i("tag", "mIsCopyLibFile:"+mIsCopyLibFile);
					Log.i("tag", "mIsCopyZipFile:"+mIsCopyZipFile);
					if((mIsCopyLibFile && mIsCopyZipFile) || cancopydata)
					{
						
						
						try {
							String fileDir = getFilesDir().getAbsolutePath();
							// The downloaded file is deleted after the copy, so the temp folder no
							// longer holds it.
							File filedown=new File(m_downLoadPath+"/"+textfileName);
							FileInputStream instreamversion=new FileInputStream(filedown);
							FileOutputStream outstreamversion = new FileOutputStream(fileDir+"/version.txt");
							Utils.writeTo(instreamversion, outstreamversion);
							instreamversion.close();
							outstreamversion.flush(); 
							outstreamversion.close();	
							filedown.delete();
							mIsCopyTxtFile=true;
						} catch (IOException e) {
							e.printStackTrace();
							// A failed copy is reported the same way as a failed download.
							handler.obtainMessage(-1).sendToTarget();
						}
					
					}
				}
				else
				{
					Log.i("tag","textfileName==null");
				}
			}
			     
		
			/**
			 * The launching Intent must carry a non-empty "urls" array; "curversion" (default 0)
			 * names the per-version temp folder and APK folder.
			 */
			public void onCreate(Bundle savedInstanceState) { 
					super.onCreate(savedInstanceState); 
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					Intent in = getIntent();
					m_urls = in.getStringArrayExtra("urls");
					mCurVersion=in.getIntExtra("curversion", 0);
					
					setContentView(R.layout.jn_downloadmain);  
					m_downLoadIdx=0;
					
					String downloadurl = m_urls[m_downLoadIdx]; //获取要下载的文件  
					Log.i("tag", "downloadurl:" + downloadurl);
					WindowManager wm = this.getWindowManager(); 		  
						 
					int width = wm.getDefaultDisplay().getWidth(); 
					progressBar = this.findViewById(R.id.downloadbar); 
					progressBar.setMax( 100);
					ViewGroup.LayoutParams params = progressBar.getLayoutParams();  
					params.width = width*2/3;  
					progressBar.setLayoutParams(params);  
												//显示下载进度结果			  
					resultView = this.findViewById(R.id.result); 
					 // Because the folder is keyed by version, restarting the same version finds
					 // its partial files and resumes them.
					 m_downLoadPath= getFilesDir().getAbsolutePath()+"/downloadtemp/"+mCurVersion;
				     File filesave=new File(m_downLoadPath);
				     if(!filesave.exists())
					 {
						 filesave.mkdirs();
					 }
				     download(downloadurl, filesave);	   //启动文件下载线程	   	   
			} 
			   
		
			/**
			 * Each call replaces mDownLoadThread, so an older download thread that is still
			 * running sees it is no longer current and stops. The poller starts only once per
			 * foreground session and posts downpecent as message 2 every 300 ms until all files
			 * are done or the activity goes to the background.
			 */
			private void download(final String path, final File savedir) { //参数path传入的是URL地址，savedir传入的要保存的文件路径 
				mDownLoadThread=new Thread(new Runnable() { 
								public void run() { 
										  
									urlDownloadToFile(DownloadActivity.this,path, savedir, handler);
								} 
				});
				mDownLoadThread.start(); 
				if(!mHasProgressThread)
				{
					mHasProgressThread=true;
					new Thread(new Runnable() { 
									public void run() {
									
										while(!mDownLoadFinish && !mInBackround) {
							
											 Message msg=new Message();
											 msg.what=2;
											 msg.getData().putFloat("size", downpecent);
											 handler.sendMessage(msg);
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
					}).start(); 
				}
			} 
			/**
			 * The name and expected size come from the URL itself: the first query parameter's
			 * value is the file name, and everything after the last '=' is the byte size, e.g.
			 * ...?f=assets.zip&s=2048 gives assets.zip and 2048. Bytes already on disk are skipped
			 * with a Range header and new data is written from that offset. Completion goes out as
			 * message 3 and errors as -1.
			 */
			public boolean urlDownloadToFile(Context context, String strurl, File path,Handler handler)
			{
				
				HttpURLConnection conn=null;	
				boolean bRet=false;	
				String filename=null;
				try {
			
					Log.i("tag", "urlDownloadToFile:"+strurl);
					m_isDownLoadFile=true;
					int stridx= strurl.indexOf("?");
					String urlFileName=strurl.substring(stridx+1,strurl.length());	
					
					String[] temp = urlFileName.split("&");
					urlFileName=temp[0].split("=")[1];
					
					Log.i("tag",urlFileName);
					stridx = strurl.lastIndexOf("=");
					String strsize=strurl.substring(stridx+1,strurl.length());		
					long urlFileSize=Long.parseLong(strsize);
					long alradySize;

					if(urlFileName.contains(".apk"))
					{
						String apkpath = Environment.getExternalStorageDirectory()+"/ixrotor/"+mCurVersion;
							
						alradySize=getFilesize(new File(apkpath), urlFileName);
						Log.i("tag", "alradySize:"+alradySize);
						
					}
					else
					{
						alradySize=getFilesize(path, urlFileName);
					}

					
					// A file already at or past the expected size is reported as done without
					// connecting; finally still runs, but bRet is false, so message 3 is not sent
					// twice.
					if(alradySize >=urlFileSize){
						handler.obtainMessage(3, urlFileName).sendToTarget();
						return true; 
					}
					URL url = new URL(strurl);
					conn = (HttpURLConnection) url.openConnection(); 
					conn.setConnectTimeout(15 * 1000); 
					conn.setReadTimeout(15 * 1000); 
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
					conn.setRequestProperty("Accept-Language", "zh-CN");
					conn.setRequestProperty("Referer", strurl);
					conn.setRequestProperty("Charset", "UTF-8");
					String range= "bytes="+alradySize+"-";
					Log.i("tag", range);
					conn.setRequestProperty("Range",range );		
					conn.setRequestProperty("User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");		
					
					conn.setRequestProperty("Connection", "Keep-Alive");
					
					conn.connect();
					filename=getFileName(conn); 
					// The header name is kept only when it equals the URL name, so the file is
					// always saved as urlFileName.
					if(!filename.equals(urlFileName))
					{
						filename=urlFileName;
					}
					// Total is the offset plus the remaining length the server reports, e.g. 1000
					// bytes on disk plus 1048 returned gives 2048.
					int filesize=(int)alradySize+conn.getContentLength();
					InputStream is =conn.getInputStream();
					File file;
					if(filename.contains(".apk"))
					{
						String apkpath = Environment.getExternalStorageDirectory()+"/ixrotor/"+mCurVersion;
						File dir = new File(apkpath);
						if(!dir.exists()){
							dir.mkdirs();
						}
					 file = new File(dir, filename);
					}
					else
					{
						file = new File(path, filename); 
					}
					file.createNewFile(); 
					
					// "rwd" writes content to storage on every write, so after an interruption the
					// file length matches what was written, and the next Range offset relies on
					// that.
					RandomAccessFile fos = new RandomAccessFile(file, "rwd");
					fos.seek(alradySize);
					byte[] buffer = new byte[1024]; 
					int readCount; 
					int downsize=(int)alradySize;
					while((readCount=is.read(buffer))!=-1){ 
						fos.write(buffer, 0, readCount); 
						downsize+=readCount;
						downpecent=(float)downsize/filesize;
						// Stops at the expected total even if the stream has more bytes.
						if(downsize>=filesize)
						{
							
							break;
						}	
						// Aborts on pause or when superseded: no message is sent and the partial
						// file stays for a later resume.
						if(mInBackround || mDownLoadThread!=Thread.currentThread())
						{
							is.close(); 
				            fos.close(); 
							return false;
						}
					} 
					
					is.close(); 
		            fos.close(); 
		            bRet=true;
				}				
					catch (Exception e) { 
						e.printStackTrace();
						
						handler.obtainMessage(-1).sendToTarget();
						return false; 
					} 
					finally
					{
						if (conn != null){
							conn.disconnect();
						}
						// Only the current download thread may advance the sequence, so a
						// superseded thread that completes anyway is ignored.
						if(bRet && mDownLoadThread==Thread.currentThread())
						{
							handler.obtainMessage(3, filename).sendToTarget();
						}
					}
				return bRet; 
			} 
			/**
			 * Returns the length of dir/filename, or 0 if it does not exist; this is the resume
			 * offset.
			 */
			private long getFilesize(File dir,String filename)
			{
				long fsize=0;
				File f=new File(dir,filename);
				if(f.exists())
				{
				    fsize=f.length();
				}
				return fsize;
			}
			   
			/**
			 * Reuses one indeterminate, non-cancelable dialog; dissMissProgress nulls it, so a
			 * later call creates a new one.
			 */
			private void showProgress(Context context, String msg) {

		        if (mProgressDialog == null)
		            mProgressDialog = new ProgressDialog(context);
		        mProgressDialog.setIndeterminate(true);
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.setMessage(msg);
		        mProgressDialog.show();
		    }

		    private void dissMissProgress() {

		        if (mProgressDialog != null) {
		            mProgressDialog.dismiss();
		            mProgressDialog = null;
		        }
		    } 
		    
		  /**
		   * Extracts path/assets.zip into files/res on a new thread, deletes the zip whether or
		   * not extraction succeeded, and posts 4 on success or -1 on failure. While an extraction
		   * runs, mIsCopyingZipFile makes a second call do nothing.
		   */
		  private void copyZipFile(final String path, final Context context)
		  {
			  if(!mIsCopyingZipFile)
			  {
					 Log.i("tag", "copyZipFile");	
					 Log.i("tag", "path:"+path);	
					  m_iscopyFileNum++;				
				    	new Thread(new Runnable() { 
						    public void run()
						    {  
						    	mIsCopyingZipFile=true;
								String fileDir = context.getFilesDir().getAbsolutePath();
								boolean success=ZipFileUtils.unzip(path, "assets.zip", fileDir+"/res"); 
								Log.i("tag", "success:"+success);	
								File zipfile=new File(path+"/assets.zip");						
								zipfile.delete();
								
								mIsCopyingZipFile=false;
								handler.obtainMessage(success?4:-1).sendToTarget();
						    }
						    
				}).start();
			  }
		  }
		    /**
		     * Copies the library with a 1 KB buffer on a new thread to files/lib/libcocos2dcpp.so,
		     * then deletes the source and posts 5; an exception posts -1 and returns before the
		     * delete.
		     */
		    private void copyLibFile(final String path, final Context context)
		    {
		    	if(!mIsCopyingLibFile)
		    	{
		    		Log.i("tag", "copyLibFile");	
		    		Log.i("tag", "path:"+path);	
		    		m_iscopyFileNum++;							    				
		    		new Thread(new Runnable() { 
					    public void run()
					    {  				
					    	mIsCopyingLibFile=true;
							String fileDir = context.getFilesDir().getAbsolutePath();						    	
						
							File file =new File(path);
							  try {
								  FileInputStream instream=new FileInputStream(file);
								  File dir=new File(fileDir+"/lib");
								  if(!dir.exists())
									{					
										dir.mkdir();
									}								  
								  FileOutputStream outstream = new FileOutputStream(fileDir+"/lib/libcocos2dcpp.so");
								  byte[] buf = new byte[1024]; 
								  int n;
								     while ( (n = instream.read(buf,0, 1024)) != -1) 
								        outstream.write(buf, 0, n); 
								    
								    instream.close();
								   
									outstream.flush(); 
									outstream.close();									

							} catch (Exception e) {
								e.printStackTrace();
								handler.obtainMessage(-1).sendToTarget();
								return;
							}	
											
							mIsCopyingLibFile=false;
							file.delete();
						    handler.obtainMessage(5).sendToTarget();
					    }
					    
			}).start();
		    	}
		    	
		    	
		    }
			    
		    /**
		     * Acts only after a pause. Clearing mHasProgressThread lets download start a new
		     * poller, because the old one exited when mInBackround was set; the current index is
		     * downloaded again, continuing from the partial file's length.
		     */
		    protected void onResume() {
		        super.onResume();
		        if(mInBackround)
				{
		        	 mInBackround=false;
		        	 mHasProgressThread=false;
		        	 // all files may already be downloaded while copying is still pending
		        	 if(m_downLoadIdx<m_urls.length)
		        	 {
		        	 String downloadurl = m_urls[m_downLoadIdx]; //获取要下载的文件  
							
					 File filesave=new File(m_downLoadPath);
				     if(!filesave.exists())
					 {
						 filesave.mkdirs();
					 }
				     download(downloadurl, filesave);	   //启动文件下载线程
		        	 }
				     
				}
		    }
		    
		    /**
		     * The flag stops the download loop and the poller; onResume restarts them.
		     */
		    protected void onPause() {
		        super.onPause();
		        mInBackround=true;
		    }
		    /**
		     * Also stops the workers and dismisses the processing dialog.
		     */
		    protected void onDestroy() {
		        mInBackround=true;
		        dissMissProgress();
		        super.onDestroy();
		    }

			/**
			 * Scans response headers by index until getHeaderField returns null, skips entries
			 * with a null key, and takes everything after "filename=" in a Content-Disposition
			 * value; the value is lowercased first, and any quotes stay in the capture. With no
			 * such header the name is a random UUID plus ".tmp". Because filename starts as null,
			 * the outer check always passes.
			 */
			private String  getFileName(HttpURLConnection conn) {  
			String filename = null;  


			if (filename == null || "".equals(filename.trim())) { // 如果获取不到文件名称  
				int i = 0;   
				while(true)
			{   
				String mine = conn.getHeaderField(i);   
				if (mine == null) break; 
				String fieldkey=conn.getHeaderFieldKey(i);
				if(fieldkey==null)
				{
					i++;
					continue;
				}
				if ("content-disposition".equals(conn.getHeaderFieldKey(i).toLowerCase())) {   
				Matcher m = Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());    
				if (m.find())
				{	
				filename = m.group(1);  
				break;    
				}
				}
				i++;  
			}   
				if(filename==null)
				{
					filename=UUID.randomUUID() + ".tmp";
				}
		    }
		    	return filename;
			}  
	  
		    	 
			  /**
			   * The back key never reaches super.onKeyDown, so the Activity's default back
			   * handling is skipped on this screen.
			   */
			  @Override  
			  public boolean onKeyDown(int keyCode, KeyEvent event) {  
				     if (keyCode == KeyEvent.KEYCODE_BACK){  
				    	 
				    	    return false;  
				     }  
				     return super.onKeyDown(keyCode, event);  
			  }
			  /**
			   * Non-cancelable alert whose only button calls System.exit(0), ending the whole
			   * process rather than just this activity.
			   */
			  public void showDownLoadFaild()
			  {
				  new AlertDialog.Builder(DownloadActivity.this)
					.setTitle("提示")
					.setCancelable(false)
					.setMessage("下载失败,请退出游戏检测网络是否连接...")

					.setNegativeButton( "确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which)
						{  
							System.exit(0);  
						}

					} )
					.create()
					.show();
			  }
	
}
