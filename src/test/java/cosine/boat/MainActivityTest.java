/*
 * Robolectric tests of MainActivity's pack list and import. They cover listing zips found in
 * PACKS, refreshing that list, importing a chosen pack into DATA on a background thread, and the
 * toasts shown on refusal or failure. pack builds archives whose entries hold their own names, so
 * extracted contents show where they came from. await polls the activity's running flag, and
 * finish also drains the main looper to surface posted toasts. clean deletes both folders after
 * every test so no state carries over.
 */
package cosine.boat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SpinnerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Absolute folders the activity lists packs from and imports into; clean removes both after
	 * every test.
	 */
	static final File PACKS = new File("/sdcard/boatruntime");
	static final File DATA = new File("/data/data/cosine.boat");
	/**
	 * Expected toast text both for a file that is not a zip and for a zip with no cosine.boat/
	 * entries.
	 */
	static final String FAILED = "导入失败！请检查数据包是否未解压就被修改，";

	@After
	public void clean()
	{
		// A bare, unstarted MainActivity is enough to reach DeleteFile.
		new MainActivity().DeleteFile(PACKS);
		new MainActivity().DeleteFile(DATA);
	}

	/**
	 * Each entry's content is its own name in UTF-8, so reading an extracted file shows which
	 * entry it came from; with no names the archive is empty.
	 */
	static void pack(String name, String... entries) throws Exception
	{
		PACKS.mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(PACKS, name)));
		for(String entry : entries)
		{
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
	}

	/**
	 * Labels are read back through toString in adapter order.
	 */
	static String[] items(MainActivity activity)
	{
		SpinnerAdapter adapter = activity.version.getAdapter();
		String[] items = new String[adapter.getCount()];
		for(int i = 0; i < items.length; i++)items[i] = adapter.getItem(i).toString();
		return items;
	}

	/* waits for the import thread, without running what it posted to the UI thread */
	static void await(MainActivity activity) throws Exception
	{
		// Polls every 10 ms up to 1000 times, about ten seconds, before the assertion fails.
		for(int i = 0; i < 1000 && activity.running; i++)Thread.sleep(10);
		assertFalse(activity.running);
	}

	static void finish(MainActivity activity) throws Exception
	{
		await(activity);
		// Runs the tasks the import thread posted to the main looper, such as its final toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startWithoutPacksMakesFolderAndShowsNotice() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(PACKS.isDirectory());
		// With no packs the spinner still holds one placeholder label rather than being empty.
		assertArrayEquals(new String[]{"————未发现runtime————"}, items(activity));
		assertEquals(View.VISIBLE, activity.notify.getVisibility());
		assertEquals("未找到运行库，下载运行库将数据包放到\n/sdcard/boatruntime/文件夹内", activity.notify.getText().toString());
		assertEquals("未搜索到数据包文件", ShadowToast.getTextOfLatestToast());

		/* the folder can't be listed */
		PACKS.delete();
		// A plain file at the folder path makes listing fail, and the notice must still show.
		PACKS.createNewFile();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.notify.getVisibility());
	}

	@Test
	public void startListsOnlyPacks() throws Exception
	{
		pack("a.zip");
		pack("b.zip");
		// Non-zip files must be left out of the list.
		new File(PACKS, "readme.txt").createNewFile();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] items = items(activity);
		// Sorted because directory listing order is not guaranteed.
		Arrays.sort(items);
		assertArrayEquals(new String[]{"a.zip", "b.zip"}, items);
		assertEquals(View.GONE, activity.notify.getVisibility());
	}

	@Test
	public void refreshListsNewPack() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list was built at start, so the new pack appears only after the refresh click.
		pack("rt.zip");
		activity.ref.performClick();
		assertArrayEquals(new String[]{"rt.zip"}, items(activity));
		assertEquals(View.GONE, activity.notify.getVisibility());
	}

	@Test
	public void loadImportsChosenPack() throws Exception
	{
		// A second pack checks that only the selected one is extracted; other.txt must stay
		// absent.
		pack("other.zip", "cosine.boat/files/other.txt");
		pack("rt.zip", "cosine.boat/files/a.txt", "cosine.boat/lib/sub/b.bin");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The index is looked up by name since adapter order follows the folder listing.
		activity.version.setSelection(Arrays.asList(items(activity)).indexOf("rt.zip"));
		activity.load.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入线程启动..."));
		/* copied by the import thread, not the UI thread, before it is marked done */
		await(activity);
		assertTrue(new File(DATA, "lib/sub/b.bin").exists());
		finish(activity);
		// The cosine.boat/ prefix maps onto DATA, so cosine.boat/files/a.txt lands at
		// DATA/files/a.txt with its entry name as content.
		assertEquals("cosine.boat/files/a.txt", new String(Files.readAllBytes(new File(DATA, "files/a.txt").toPath()), "UTF-8"));
		assertEquals("cosine.boat/lib/sub/b.bin", new String(Files.readAllBytes(new File(DATA, "lib/sub/b.bin").toPath()), "UTF-8"));
		assertFalse(new File(DATA, "files/other.txt").exists());
		// The tmp extraction folder under PACKS is removed after a successful import.
		assertFalse(new File(PACKS, "tmp").exists());
		assertEquals("运行库导入成功，覆盖boat加载配置文件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadRefusesWithoutPackOrWhileRunningAndFailsOnBadPack() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.load.performClick();
		assertEquals("未找到运行库，请点击刷新", ShadowToast.getTextOfLatestToast());
		assertFalse(DATA.exists());

		pack("rt.zip", "cosine.boat/files/a.txt");
		activity.ref.performClick();
		// Forcing running to true stands for an import already in progress; the click must be
		// refused with DATA untouched.
		activity.setRunning(true);
		activity.load.performClick();
		assertEquals("警告，当前已有导入操作正在进行中", ShadowToast.getTextOfLatestToast());
		assertFalse(DATA.exists());
		activity.setRunning(false);

		// Same spinner entry, but the file is no longer readable as a zip.
		Files.write(new File(PACKS, "rt.zip").toPath(), "not a zip".getBytes("UTF-8"));
		activity.load.performClick();
		finish(activity);
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertFalse(new File(PACKS, "tmp").exists());

		// A valid zip without a cosine.boat/ folder also fails, and nothing reaches DATA.
		pack("rt.zip", "other/a.txt");
		activity.load.performClick();
		finish(activity);
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertFalse(new File(PACKS, "tmp").exists());
		assertFalse(DATA.exists());

		/* a package that can't be copied */
		pack("rt.zip", "cosine.boat/files/a.txt");
		DATA.mkdirs();
		// A plain file named files where a folder is needed makes the copy fail, which gives the
		// generic error toast instead of FAILED.
		new File(DATA, "files").createNewFile();
		activity.load.performClick();
		finish(activity);
		assertEquals("数据包导入失败，未知错误", ShadowToast.getTextOfLatestToast());
	}
}
