// Stand-in for the ArcGIS Android SDK 10.x (not served here): base of tiled layers; this stand-in keeps the tiling scheme but fetches no tiles.
package com.esri.android.map;

import com.esri.core.geometry.Point;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * getServiceExecutor() is the only executor shown.
 */
public abstract class TiledServiceLayer extends Layer {
	/** The tiling scheme: origin (top-left), scales and resolutions per level, dpi and tile size in pixels. */
	public static class TileInfo {
		private final Point origin;
		private final double[] scales;
		private final double[] resolutions;
		private final int levels;
		private final int dpi;
		private final int tileWidth;
		private final int tileHeight;

		public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi, int tileWidth, int tileHeight) {
			this.origin = origin;
			this.scales = scales;
			this.resolutions = resolutions;
			this.levels = levels;
			this.dpi = dpi;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

	}

	private final ExecutorService serviceExecutor = new DirectExecutor();
	private volatile TileInfo tileInfo;

	/** initLayer: true when the subclass calls initLayer() itself, as every caller here does. */
	public TiledServiceLayer(boolean initLayer) {
	}

	/** The tile image bytes of (level, col, row). */
	protected abstract byte[] getTile(int level, int col, int row) throws Exception;

	protected void setTileInfo(TileInfo tileInfo) { this.tileInfo = tileInfo; }

	/** Runs submitted tasks at once on the caller's thread, so the layer is set up when its constructor returns. */
	protected ExecutorService getServiceExecutor() { return serviceExecutor; }

	@Override
	public void recycle() {
		serviceExecutor.shutdown();
		super.recycle();
	}

	private static final class DirectExecutor extends AbstractExecutorService {
		private volatile boolean shutdown;

		@Override
		public void execute(Runnable command) {
			if (shutdown) throw new RejectedExecutionException("layer recycled");
			command.run();
		}

		@Override
		public void shutdown() { shutdown = true; }

		@Override
		public List<Runnable> shutdownNow() {
			shutdown = true;
			return Collections.emptyList();
		}

		@Override
		public boolean isShutdown() { return shutdown; }

		/**
		 * This reports terminated as soon as shutdown is set, even while a task still runs, unlike
		 * the ExecutorService contract, which waits for running tasks to finish.
		 */
		@Override
		public boolean isTerminated() { return shutdown; }

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
	}
}
