/*
 * Lets the user choose a runtime zip from the shared-storage runtime folder, unpack it into a
 * temporary folder, and copy each package folder inside it into the app's private data directory.
 * onCreate binds the spinner, buttons and notice view, and refreshPacks fills the spinner and
 * shows or hides the notice. The attached import listener checks that notice and the running flag,
 * then starts a worker thread. That thread unzips through ZIP.UnZipFolder, copies with copyFolder,
 * clears the temp folder with DeleteFile, and posts toasts back with runOnUiThread. The running
 * flag is set before the thread starts and cleared on each exit path, so only one import runs at a
 * time; the other listener and runnable classes repeat parts of this flow.
 */
package cosine.boat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity {
	Spinner version = null;
	Button load = null;
	Button ref = null;
	/**
	 * Doubles as state: GONE means the last refreshPacks found at least one zip, and every import
	 * handler tests this visibility rather than the spinner contents.
	 */
	TextView notify = null;
	ZIP zip = new ZIP();
	/**
	 * Single-import guard: set true by the import click handlers before they spawn a worker, and
	 * reset through setRunning(false) by the worker on each exit.
	 */
	boolean running = false;
	
	
	/**
	 * Removes a file or a whole directory tree depth-first, because File.delete only removes empty
	 * directories. Paths that do not exist, or are neither file nor directory, are left untouched,
	 * and delete results are ignored.
	 */
	public void DeleteFile(File file)
	{
		if(file.exists())
		{
			if(file.isFile())
			{
				file.delete();
				return;
			}
			else if(file.isDirectory())
			{
				File files[] = file.listFiles();	
				// listFiles returns null on an I/O error or unreadable directory; that case is
				// handled like an empty directory.
				if(files == null || files.length == 0)
				{
					file.delete();
					return;
				}
				for(int i = 0; i < files.length; i++)
				{
					DeleteFile(files[i]);
				}
				file.delete();
				return;
			}
			else
			{
				return;
			}
		}
	}
	/**
	 * Copies every entry of oldPath into newPath, recursing into subfolders, and returns true only
	 * when the whole tree is copied without an exception. Any exception is logged and becomes
	 * false, and files already copied stay in place. For example, "tmp/cosine.boat/lib" with one
	 * file and one subfolder creates lib, copies the file, then recurses for the subfolder.
	 */
	public boolean copyFolder(String oldPath, String newPath) 
	{
	    try 
	    {
	    	// Creates the destination chain first so the FileOutputStream below can open its
	    	// target; if that fails, the open throws and the method returns false.
	    	new File(newPath).mkdirs();
	    	File dir=new File(oldPath);
	    	// If oldPath is not a readable directory, list returns null and file.length throws,
	    	// which the catch turns into false.
	    	String[] file=dir.list();
	    	File temp=null;
	    	for (int i = 0; i < file.length; i++) 
	    	{
	    		// Avoids a doubled separator whether or not the caller passed a trailing one.
	    		if(oldPath.endsWith(File.separator))
	    		{
	    			temp=new File(oldPath+file[i]);
	    		}
	    		else
	    		{
	    			temp=new File(oldPath+File.separator+file[i]);
	    		}
	    		if(temp.isFile())
	    		{
	    			FileInputStream input = new FileInputStream(temp);
	    			FileOutputStream output = new FileOutputStream(newPath + "/" +	(temp.getName()).toString());
	    			try
	    			{
	    				// read returns -1 at end of stream; only len bytes are written because the
	    				// last read may fill the 5120-byte buffer only partly.
	    				byte[] b = new byte[5120];
	    				int len;
	    				while ((len = input.read(b)) != -1)
	    				{
	    					output.write(b, 0, len);
	    				}
	    				output.flush();
	    			}
	    			finally
	    			{
	    				// Both streams are closed in finally, even when the copy loop throws.
	    				output.close();
	    				input.close();
	    			}
	    		}
	    		if(temp.isDirectory())
	    		{//如果是子文件夹
	    			// A failure anywhere below returns false at once, so the remaining siblings at
	    			// this level are not copied.
	    			if(copyFolder(oldPath+"/"+file[i], newPath+"/"+file[i]) == false)return false;
	    		}
	    	    }
	    			return true;
	    		}
	    	    catch (Exception e) 
	    	    {
	    	    	Log.i("古人云", e.toString());
	    	    }
	    return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The view lookups only succeed after setContentView; until then these fields stay null.
		version = super.findViewById(R.id.version);
		load = super.findViewById(R.id.load);
		ref = super.findViewById(R.id.ref);
		notify = super.findViewById(R.id.notify);
		
		// Only these two handlers are attached to buttons here.
		load.setOnClickListener(new UnpackClickListener());
		ref.setOnClickListener(new RefreshImportClickListener());
		// Scans once at startup so the spinner and notice match the folder before the first click.
		this.refreshPacks();
	}
	/**
	 * Scans the runtime folder, creating it if absent, and offers every name containing ".zip" as
	 * a spinner choice. With no match it shows a placeholder entry, makes the notice visible and
	 * shows a toast.
	 */
	public void refreshPacks()
	{
		File f = new File("/sdcard/boatruntime/");
		if(f.exists() == false)f.mkdirs();
		File files[] = f.listFiles();
		String packs = "";
		for(int i = 0; files != null && i < files.length; i++)
		{
			File file = files[i];
			String name = file.getName();
			// The test is indexOf, so ".zip" anywhere in the name qualifies, for example
			// "a.zip.bak"; length 5 is the shortest possible match, such as "x.zip".
			if(name.length() >= 5 && name.indexOf(".zip") != -1)packs+=(file.getName()+",");
		}
		String all[];
		// packs is still the starting literal until a name is appended, after which it is a new
		// string, so this reference check tells the two cases apart.
		if(packs != "")
		{
			// Drops the trailing comma before splitting, for example "a.zip,b.zip," becomes
			// ["a.zip", "b.zip"].
			packs = packs.substring(0,packs.length()-1);
			all = packs.split(",");
			this.notify.setText("");
			this.notify.setVisibility(View.GONE);
		}
		else
		{
			all = new String[]{"————未发现runtime————"};
			this.notify.setText("未找到运行库，下载运行库将数据包放到\n/sdcard/boatruntime/文件夹内");
			this.notify.setVisibility(View.VISIBLE);
			this.toast("未搜索到数据包文件");
		}
		// A new adapter replaces the previous list on every refresh.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_spinner_item,all);
		this.version.setAdapter(aa);
	}
	/**
	 * Import handler attached to the load button; it validates state on the UI thread and hands
	 * the work to UnpackRunnable.
	 */
	class UnpackClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public UnpackClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			// A visible notice means the spinner holds only the placeholder, so there is no real
			// archive to import.
			if(this.activity.notify.getVisibility() != View.GONE)
			{
				this.activity.toast("未找到运行库，请点击刷新");
				return;
			}
			if(this.activity.running)
			{
				this.activity.toast("警告，当前已有导入操作正在进行中");
				return;
			}
			// The selected item is a bare file name, so joining it to the folder gives the
			// archive's full path.
			final String s = "/sdcard/boatruntime/" + this.activity.version.getSelectedItem().toString();
			this.activity.toast("导入线程启动...请耐心等待，约需要数分钟时间，请勿进行其他操作，强制停止请直接关闭本程序");
			// Set on the UI thread before the thread starts, so a quick second click already sees
			// the flag.
			this.activity.setRunning(true);
			new Thread(new UnpackRunnable(s)).start();
		}
		class UnpackRunnable implements Runnable
		{
			private final UnpackClickListener listener;
			private final String path;
			UnpackRunnable(String path)
			{
				this.listener = UnpackClickListener.this;
				this.path = path;
			}
			@Override
			public void run()
			{
				File file = new File("/sdcard/boatruntime/tmp");
				// Clears leftovers from an earlier run so they do not mix with the new archive's
				// contents.
				if(file.exists())this.listener.activity.DeleteFile(file);
				try
				{
					ZIP.UnZipFolder(this.path, "/sdcard/boatruntime/tmp/");
					// The archive must contain a cosine.boat folder; if it does not, list returns
					// null and pkgs.length throws, which lands in the catch as a failure.
					final String pkgs[] = new File("/sdcard/boatruntime/tmp/cosine.boat/").list();
					
					// Toasts must be shown from the UI thread, so each message is posted through
					// runOnUiThread.
					activity.runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								activity.toast("运行库解压完毕，导入data中...");
							}
						}
					);
					for(int i = 0; i < pkgs.length; i++)
					{
						final String pkg = pkgs[i];
						// Stops at the first package that fails; packages copied earlier stay in
						// the data directory and temp is kept.
						if(activity.copyFolder("/sdcard/boatruntime/tmp/cosine.boat/"+pkg, "/data/data/cosine.boat/"+pkg) == false)
						{
							activity.runOnUiThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										activity.toast("数据包导入失败，未知错误");
									}
								}
							);
							activity.setRunning(false);
							return;
						}
					}
					activity.runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								// The temp tree is deleted inside the posted task on the UI
								// thread, just before the success toast.
								activity.DeleteFile(new File("/sdcard/boatruntime/tmp/"));
								activity.toast("运行库导入成功，覆盖boat加载配置文件");
							}
						}
					);
					this.listener.activity.setRunning(false);
					return;
				}
				catch(Exception e)
				{
					Log.i("古人云",e.toString());
					activity.runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								activity.toast("导入失败！请检查数据包是否未解压就被修改，");
							}
						}
					);
					// On failure the partly extracted temp tree is removed recursively.
					if(file.exists())this.listener.activity.DeleteFile(file);
					this.listener.activity.setRunning(false);
				}
			}
		}
	}
	/**
	 * Refresh handler attached to the ref button; onClick only rescans the folder.
	 */
	class RefreshImportClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public RefreshImportClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			this.activity.refreshPacks();
		}
		/**
		 * Variant of the import worker that checks temp with a plain File.delete and queues each
		 * package copy to the UI thread instead of copying on the worker.
		 */
		class RefreshUnzipRunnable implements Runnable
		{
			private final RefreshImportClickListener listener;
			private final String path;
			RefreshUnzipRunnable(String path)
			{
				this.listener = RefreshImportClickListener.this;
				this.path = path;
			}
			@Override
			public void run()
			{
				File file = new File("/sdcard/boatruntime/tmp");
				// File.delete fails on a non-empty directory, so a leftover extracted tree stops
				// this path with a toast.
				if(file.exists() && (file.delete() == false))
				{
					listener.activity.runOnUiThread(
						new RefreshDirExistsToast()
					);
					listener.activity.setRunning(false);
					return;
				}
				else
				{
					try
					{
						ZIP.UnZipFolder(this.path, "/sdcard/boatruntime/tmp/");
						final String pkgs[] = new File("/sdcard/boatruntime/tmp/cosine.boat/").list();
						listener.activity.runOnUiThread(
							new RefreshUnpackDoneToast()
						);
						// No copying happens here; each copy is queued to the UI thread and runs
						// there in order after this loop, with RefreshSuccessToast queued behind
						// them.
						for(int i = 0; i < pkgs.length; i++)
						{
							final String pkg = pkgs[i];
							listener.activity.runOnUiThread(
								new RefreshCopyEntryRunnable(pkg)
							);
						}
						listener.activity.runOnUiThread(
							new RefreshSuccessToast()
						);
						listener.activity.setRunning(false);
						return;
					}
					catch(Exception e)
					{
						Log.i("古人云",e.toString());
						listener.activity.runOnUiThread(
							new RefreshFailedToast()
						);
						// Plain delete, so the temp folder is only removed when it is a file or an
						// empty directory.
						if(file.exists())file.delete();
						listener.activity.setRunning(false);
						return;
					}
				}
			}
			class RefreshDirExistsToast implements Runnable
			{
				private final RefreshUnzipRunnable runnable;
				RefreshDirExistsToast()
				{
					this.runnable = RefreshUnzipRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库导入失败，导入目录存在文件");
				}
			}
			class RefreshUnpackDoneToast implements Runnable
			{
				private final RefreshUnzipRunnable runnable;
				RefreshUnpackDoneToast()
				{
					this.runnable = RefreshUnzipRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库解压完毕，导入data中...");
				}
			}
			/**
			 * Runs one package copy on the UI thread; on failure it shows a toast and clears
			 * running.
			 */
			class RefreshCopyEntryRunnable implements Runnable
			{
				private final RefreshUnzipRunnable runnable;
				private final String pkg;
				RefreshCopyEntryRunnable(String pkg)
				{
					this.runnable = RefreshUnzipRunnable.this;
					this.pkg = pkg;
				}
				@Override
				public void run()
				{
					if(this.runnable.listener.activity.copyFolder("/sdcard/boatruntime/tmp/cosine.boat/"+this.pkg, "/data/data/cosine.boat/"+this.pkg) == false)
					{
						this.runnable.listener.activity.toast("数据包导入失败，未知错误");
						this.runnable.listener.activity.setRunning(false);
						return;
					}
				}
			}
			class RefreshSuccessToast implements Runnable
			{
				private final RefreshUnzipRunnable runnable;
				RefreshSuccessToast()
				{
					this.runnable = RefreshUnzipRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库导入成功，覆盖boat加载配置文件");
				}
			}
			class RefreshFailedToast implements Runnable
			{
				private final RefreshUnzipRunnable runnable;
				RefreshFailedToast()
				{
					this.runnable = RefreshUnzipRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("导入失败！请检查数据包是否未解压就被修改，");
				}
			}
		}
	}
	
	/**
	 * Same checks as UnpackClickListener, but its worker extracts the archive straight into the
	 * data directory without a temp copy.
	 */
	class GuardedImportClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public GuardedImportClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			if(this.activity.notify.getVisibility() != View.GONE)
			{
				this.activity.toast("未找到运行库，请点击刷新");
				return;
			}
			if(this.activity.running)
			{
				this.activity.toast("警告，当前已有导入操作正在进行中");
				return;
			}
			final String s = "/sdcard/boatruntime/" + this.activity.version.getSelectedItem().toString();
			this.activity.toast("导入线程启动...请耐心等待，约需要数分钟时间，请勿进行其他操作，强制停止请直接关闭本程序");
			this.activity.setRunning(true);
			new Thread(new GuardedImportRunnable(s)).start();
		}
		class GuardedImportRunnable implements Runnable
		{
			private final GuardedImportClickListener listener;
			private final String path;
			GuardedImportRunnable(String path)
			{
				this.listener = GuardedImportClickListener.this;
				this.path = path;
			}
			@Override
			public void run()
			{
				File file = new File("/sdcard/boatruntime/tmp");
				// A non-empty temp directory makes File.delete fail, which blocks this import with
				// a toast.
				if(file.exists() && (file.delete() == false))
				{
					listener.activity.runOnUiThread(
						new GuardedDirExistsToast()
					);
					listener.activity.setRunning(false);
					return;
				}
				else
				{
					try
					{
						// The archive's top-level entries land directly under the data directory.
						ZIP.UnZipFolder(this.path, "/data/data/cosine.boat/");
						listener.activity.runOnUiThread(
							new GuardedImportSuccessToast()
						);
						listener.activity.setRunning(false);
						return;
					}
					catch(Exception e)
					{
						Log.i("古人云",e.toString());
						listener.activity.runOnUiThread(
							new GuardedImportFailedToast()
						);
						if(file.exists())file.delete();
						listener.activity.setRunning(false);
						return;
					}
				}
			}
			class GuardedDirExistsToast implements Runnable
			{
				private final GuardedImportRunnable runnable;
				GuardedDirExistsToast()
				{
					this.runnable = GuardedImportRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库导入失败，导入目录存在文件");
				}
			}
			class GuardedImportSuccessToast implements Runnable
			{
				private final GuardedImportRunnable runnable;
				GuardedImportSuccessToast()
				{
					this.runnable = GuardedImportRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库导入成功，覆盖boat加载配置文件");
				}
			}
			class GuardedImportFailedToast implements Runnable
			{
				private final GuardedImportRunnable runnable;
				GuardedImportFailedToast()
				{
					this.runnable = GuardedImportRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("导入失败！请检查数据包是否未解压就被修改，");
				}
			}
		}
	}
	class RefreshButtonClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public RefreshButtonClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			this.activity.refreshPacks();
		}
	}
	/**
	 * Checks only the notice, never the running flag, and its worker unzips into temp without
	 * copying further.
	 */
	class ImportClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public ImportClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			if(this.activity.notify.getVisibility() != View.GONE)
			{
				this.activity.toast("未找到运行库，请点击刷新");
				return;
			}
			final String s = "/sdcard/boatruntime/" + this.activity.version.getSelectedItem().toString();
			this.activity.toast("已开始导入，误其他操作");
			new Thread(new ImportRunnable(s)).start();
		}
		class ImportRunnable implements Runnable
		{
			private final ImportClickListener listener;
			private final String path;
			ImportRunnable(String path)
			{
				this.listener = ImportClickListener.this;
				this.path = path;
			}
			@Override
			public void run()
			{
				File file = new File("/sdcard/boatruntime/tmp");
				// Same temp-folder gate as the other variants; a non-empty directory cannot be
				// removed by File.delete.
				if(file.exists() && (file.delete() == false))
				{
					listener.activity.runOnUiThread(
						new ImportDirExistsToast()
					);
					return;
				}
				else
				{
					try
					{
						ZIP.UnZipFolder(this.path, "/sdcard/boatruntime/tmp/");
					}
					catch(Exception e)
					{
						Log.i("古人云",e.toString());
						listener.activity.runOnUiThread(
							new ImportFailedToast()
						);
						if(file.exists())file.delete();
						return;
					}
				}
			}
			class ImportDirExistsToast implements Runnable
			{
				private final ImportRunnable runnable;
				ImportDirExistsToast()
				{
					this.runnable = ImportRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("运行库导入失败，导入目录存在文件");
				}
			}
			class ImportFailedToast implements Runnable
			{
				private final ImportRunnable runnable;
				ImportFailedToast()
				{
					this.runnable = ImportRunnable.this;
				}
				@Override
				public void run()
				{
					this.runnable.listener.activity.toast("导入失败！请检查数据包是否未解压就被修改，");
				}
			}
		}
	}
	/**
	 * Starts a worker that unzips the chosen archive into temp, shows a toast on a blocked temp
	 * folder or a failure, and deletes temp when extraction fails.
	 */
	class ThreadUnzipClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public ThreadUnzipClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			if(this.activity.notify.getVisibility() != View.GONE)
			{
				this.activity.toast("未找到运行库，请点击刷新");
				return;
			}
			final String s = "/sdcard/boatruntime/" + this.activity.version.getSelectedItem().toString();
			new Thread(new UnzipRunnable(s)).start();
			
		}
		class UnzipRunnable implements Runnable
		{
			private final ThreadUnzipClickListener listener;
			private final String path;
			UnzipRunnable(String path)
			{
				this.listener = ThreadUnzipClickListener.this;
				this.path = path;
			}
			@Override
			public void run()
			{
				Log.i("古人云","eee");
				File file = new File("/sdcard/boatruntime/tmp");
				if(file.exists() == true)
				{
					if(file.delete() == false)
					{
						this.listener.activity.toast("运行库导入失败，导入目录存在文件");
						return;
					}
				}
				try
				{
					ZIP.UnZipFolder(this.path, "/sdcard/boatruntime/tmp/");
				}
				catch(Exception e)
				{
					Log.i("古人云",e.toString());
					listener.activity.toast("导入失败！请检查数据包是否未解压就被修改，");
					if(file.exists() == true)file.delete();
					return;
				}
			}
		}
	}
	class UnzipClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public UnzipClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			if(this.activity.notify.getVisibility() != View.GONE)
			{
				this.activity.toast("未找到运行库，请点击刷新");
				return;
			}
			String s = "/sdcard/boatruntime/" + this.activity.version.getSelectedItem().toString();
			new UnzipTask().execute(s,this);
			
		}
	}
	/**
	 * AsyncTask variant: params[0] is the archive path and params[1] the UnzipClickListener whose
	 * activity shows the failure toast.
	 */
	class UnzipTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			// The cast and argument order match the call in UnzipClickListener.onClick, which
			// passes the path and then the listener.
			final UnzipClickListener listener = (UnzipClickListener)params[1];
			try
			{
				ZIP.UnZipFolder((String)params[0], "/sdcard/boatruntime/tmp/");
			}
			catch(Exception e)
			{
				Log.i("古人云",e.toString());
				listener.activity.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							listener.activity.toast("导入失败！请检查数据包是否未解压就被修改，");
						}
					}
				);
			}
			return null;
		}
	}
	/**
	 * Rescans the runtime folder when clicked.
	 */
	class RefreshClickListener implements View.OnClickListener
	{
		private final MainActivity activity;
		public RefreshClickListener()
		{
			this.activity = MainActivity.this;
		}
		@Override
		public void onClick(View v)
		{
			this.activity.refreshPacks();
		}
	}
	/**
	 * Called from both the UI thread and worker threads to open or close the import guard.
	 */
	public void setRunning(boolean running)
	{
		this.running = running;
	}
	/**
	 * Shows a short toast with the activity as context; worker threads reach it through
	 * runOnUiThread.
	 */
	public void toast(String msg)
	{
		Toast.makeText(MainActivity.this,msg,Toast.LENGTH_SHORT).show();
	}
}
