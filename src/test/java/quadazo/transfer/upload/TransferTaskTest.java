/*
 * Checks FileUploadJob and TransferTask. The tests cover the idle, running, paused and aborted
 * states, setters and params that are refused unless the job is idle, header building, and the
 * buffer size bounds. They also check that restarting a busy worker never runs two doWork calls at
 * once. setUp gives every job session id 7, and one test first initialises ResourceLoader for that
 * id.
 */
package quadazo.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import quadazo.transfer.dialog.ResourceLoader;
import quadazo.transfer.dialog.ResourceLoaderTest;

public class TransferTaskTest
{
	private FileUploadJob job;

	@Before
	public void setUp()
	{
		job = new FileUploadJob();
		job.setSessionId(Integer.valueOf(7));
	}

	@Test
	public void engineMovesThroughItsStates()
	{
		assertTrue(job.isIdle());
		job.prepareSafely();
		assertTrue(job.isRunning());
		job.pause();
		assertTrue(job.isPaused());
		job.resume();
		assertTrue(job.isRunning());
		job.abort();
		assertTrue(job.isAborted());
		job.reset();
		assertTrue(job.isIdle());
	}

	@Test
	public void settersRefuseWhileNotIdle() throws Exception
	{
		URL url = new URL("http://localhost/upload");
		job.prepareSafely();
		// After prepareSafely the job is running, so each setter returns false and leaves its
		// value unchanged.
		assertFalse(job.setUploadUrl(url));
		assertNull(job.getUploadUrl());
		assertFalse(job.setErrorUrl(url));
		assertNull(job.getErrorUrl());
		assertFalse(job.setTimeout(5));
		assertFalse(job.setFinalUrl("text/plain"));
		// While the job is running, the buffer size stays at 2048.
		job.setBufferSize(4096);
		assertEquals(2048, job.getBufferSize());
		job.reset();
		assertTrue(job.setUploadUrl(url));
		assertEquals(url, job.getUploadUrl());
	}

	@Test
	public void headersKeepEveryValueOfAName()
	{
		job.addHeader("X", "a");
		job.addHeader("X", "b");
		// Both values under the same name appear, each written as the name and then the value with
		// no separator.
		assertEquals("XaXb", job.buildHeaders());
	}

	@Test
	public void paramsAreTakenOnlyWhileIdle()
	{
		job.addParam("p", "1");
		job.prepareSafely();
		job.addParam("q", "2");
		assertEquals(1, job.getParamPairs().size());
		String[] pair = (String[]) job.getParamPairs().elementAt(0);
		assertEquals("p", pair[0]);
		assertEquals("1", pair[1]);
	}

	@Test
	public void bufferSizeKeepsToItsBounds()
	{
		// 1009 and 1048575 are kept, while 1008 and 1048576 leave the size at 2048.
		job.setBufferSize(1008);
		assertEquals(2048, job.getBufferSize());
		job.setBufferSize(1048576);
		assertEquals(2048, job.getBufferSize());
		job.setBufferSize(1009);
		assertEquals(1009, job.getBufferSize());
		job.setBufferSize(1048575);
		assertEquals(1048575, job.getBufferSize());
	}

	@Test
	public void jobWithoutSourcePathsGoesOnToItsChecks() throws Exception
	{
		ResourceLoader.getInstance(Integer.valueOf(7)).initialize(ResourceLoaderTest.appletAt(new File(".").toURI().toURL()));
		job.prepareSafely();
		try
		{
			job.doWork();
			fail("the check's message dialog needs a hidden string");
		}
		catch (IllegalArgumentException stopsAtAHiddenString)
		{
		}
	}

	@Test
	public void restartingWhileTheWorkerIsBusyKeepsOneWorker() throws Exception
	{
		// running[0] counts doWork calls in progress, and running[1] holds the highest count seen.
		final int[] running = new int[2]; // now, and the most at once
		TransferTask task = new TransferTask()
		{
			protected void doWork()
			{
				synchronized (running)
				{
					running[1] = Math.max(running[1], ++running[0]);
				}
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				synchronized (running)
				{
					running[0]--;
				}
			}
		};
		task.setSessionId(Integer.valueOf(7));
		task.startThread();
		// The stop comes while the first doWork is still sleeping. The second start must not run
		// another doWork alongside it, so the peak stays at 1.
		Thread.sleep(100);
		task.stopThread();
		task.startThread();
		Thread.sleep(800);
		task.stopThread();
		assertEquals(1, running[1]);
	}

	@Test(timeout = 5000)
	public void boundedDrawsReturnWhileDebugIsOn()
	{
		BoundedRandom random = new BoundedRandom();
		// debug is a static flag, so the finally block resets it for other tests. The timeout
		// fails the test if a draw hangs.
		TransferTask.debug = true;
		try
		{
			for (int i = 0; i < 3; i++)
			{
				int n = random.nextBounded(10);
				// Each draw must lie between 0 and 9.
				assertTrue(n >= 0 && n < 10);
			}
		}
		finally
		{
			TransferTask.debug = false;
		}
	}
}
