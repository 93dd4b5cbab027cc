/*
 * Serves map tiles of four kinds to an ArcGIS tiled layer, building each tile URL from level,
 * column and row. A cached tile in local storage is used when present; otherwise the tile is
 * fetched and written to that cache. The type passed to the constructor picks the URL pattern and
 * the cache subfolder "t<type>/", with files laid out as "l<level>/c<col>r<row>.inc".
 * Initialization runs asynchronously on the layer's service executor and must set the tile grid
 * before tiles are served. Static helpers turn a longitude/latitude rectangle into a tile list,
 * and downloadMap queues those tiles so they land in the same cache paths that loadMapImage reads.
 */
package com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.MyFileDownloadListener;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;
import com.lorvavo.mobile.gm.util.ABAppUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class GoogleMapLayer extends TiledServiceLayer {


    /**
     * Layer kind, matching the constants in GoogleMapLayerTypes (0 vector, 1 image, 2 terrain, 3
     * annotation); any other value leaves the tile URL empty.
     */
    private int GoogleMapLayerType;
    //备用地图服务器
    private String googleMapIncURL = ".map.tileserver.example";
    /**
     * Both hosts are appended after an "mt" subdomain prefix; googleMapIncURL is used when
     * mapServiceType is non-zero or when the primary fetch returns nothing.
     */
    private String googleMapURL = ".google.cn"; //Google地图服务器
    /**
     * getTile and downloadMap reject levels outside minLevel..maxLevel, which matches the 20
     * entries of scales and resolutions.
     */
    private int minLevel = 0; //google地图最小的level,
    private int maxLevel = 19; //google地图最大的level
    private Context mContext;
    //google 规定的service的scales
    private double[] scales = new double[]{
            5.91657527591555E8,
            2.95828763795777E8,
            1.47914381897889E8,
            7.3957190948944E7,
            3.6978595474472E7,
            1.8489297737236E7,
            9244648.868618,
            4622324.434309,
            2311162.217155,
            1155581.108577,
            577790.554289,
            288895.277144,
            144447.638572,
            72223.819286,
            36111.909643,
            18055.954822,
            9027.977411,
            4513.988705,
            2256.994353,
            1128.497176};


    //google 规定的resolutions
    private double[] resolutions = new double[]{156543.03392800014,
            78271.51696399994,
            39135.75848200009,
            19567.87924099992,
            9783.93962049996,
            4891.96981024998,
            2445.98490512499,
            1222.992452562495,
            611.49622628138,
            305.748113140558,
            152.874056570411,
            76.4370282850732,
            38.2185141425366,
            19.1092570712683,
            9.55462853563415,
            4.77731426794937,
            2.388657133974685,
            1.1943285668550503,
            0.5971642835598172,
            0.29858214164761665};
    /**
     * Top-left corner of the tile grid in the layer's map units; together with resolutions it
     * fixes which column and row each tile request carries.
     */
    private Point origin = new Point(-20037508.342787, 20037508.342787);
    private int dpi = 96;
    private int tileWidth = 256;
    private int tileHeight = 256;

    public int getGoogleMapLayerType() {
        return GoogleMapLayerType;
    }

    /**
     * 加载各种类型的google图
     *
     * @param context
     * @param googleTYPE 图层类型
     */
    public GoogleMapLayer(Activity context, int googleTYPE) {
        super(true);
        this.GoogleMapLayerType = googleTYPE;
        this.mContext = context;
        // init only schedules initLayer, so the layer is not yet configured when the constructor
        // returns.
        init();
        // An empty ".nomedia" file in the cache root follows the Android convention that keeps
        // cached tile images out of media scans; a failure to create it is only printed.
        File nomediaFile = new File(MapTools.defaultPath + "" + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * initialize GoogleMapLayer properties
     */
    private void init() {
        try {
            // initLayer must run on the layer's own executor; if the executor refuses the task,
            // the layer stays uninitialized and only a log entry records it.
            this.getServiceExecutor().submit(new Runnable() {
                public void run() {
                    GoogleMapLayer.this.initLayer();
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e("Google Map Layer", "initialization of the layer failed.", e);
        }
    }

    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        byte[] data = new byte[0];
        // Out-of-range levels return an empty array instead of null, so no request is made and no
        // cache file is touched.
        if (level > maxLevel|| level < minLevel) {
            return data;
        }
        return loadMapImage(level, col, row);
    }
    public void saveFile(String path, byte[] data, String imgName) throws IOException {
        // Bytes that do not decode as an image return silently, so nothing is written to disk.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            return;
        File file = new File(path);
        LogUtils.w(path + imgName);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(path + imgName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        // The tile is re-encoded as PNG even though the file name ends in ".inc"; PNG is lossless,
        // so the quality value 80 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * 获取地图image的空间参考系
     *
     * @return
     */
    protected SpatialReference getSptialReference() {
        return this.getDefaultSpatialReference();
    }

    @Override
    protected void initLayer() {
        // A zero ID means no native handle exists yet, so one is created and the status is changed
        // instead of configuring tiles.
        if (super.getID() == 0L) {
            super.nativeHandle = this.create();
            this.changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
        } else {
            this.setDefaultSpatialReference(SpatialReference.create(102113));
            this.setFullExtent(new Envelope(-22041257.773878, -32673939.6727517, 22041257.773878, 20851350.0432886));
            // The tile grid is built from origin, the 20 scales and resolutions, 96 dpi and
            // 256x256 tiles; it must be set before super.initLayer().
            TileInfo tileInfo = new TileInfo(this.origin, this.scales, this.resolutions, this.scales.length, this.dpi,
                    this.tileWidth, this.tileHeight);
            this.setTileInfo(tileInfo);
            super.initLayer();
        }

    }


    /**
     * 指定zoom级别下的GPS坐标点的瓦片信息
     *
     * @param zoom 级别
     * @param gps  指定GPS坐标点
     * @return
     */
    public static int[] gpsToTile(int zoom, Point gps) {
        // Standard slippy-map formula: with zoom 1 and point (0, 0), n = 2, x = 2*(180/360) = 1
        // and y = 2*(1 - ln(0 + 1)/π)/2 = 1, giving {1, 1, 1}. The array is {zoom, column, row},
        // and values are truncated toward zero.
        double n = Math.pow(2, zoom);
        double x = n * ((gps.getX() + 180) / 360);
        double y = n * (1 - (Math.log(Math.tan(Math.toRadians(gps.getY())) + (1 / Math.cos(Math.toRadians(gps.getY())))) / Math.PI)) / 2;
        return new int[]{zoom, new Double(x).intValue(), new Double(y).intValue()};
    }

    public static Point tileToPoint(int zoom, int[] tile) {
        double n = Math.pow(2, zoom);
        // Here tile[0] is the column and tile[1] the row (no zoom entry); using index + 1 returns
        // the longitude/latitude of the tile's lower-right corner.
        double x = 360 * ((tile[0] + 1) / n) - 180;
        double y = Math.atan(Math.sinh(Math.PI * (1 - (2 * (tile[1] + 1) / n)))) * 180 / Math.PI;
        return new Point(x, y);
    }

    /**
     * 求gps两点形成一个矩形区域被zommLevel切割的小块瓦片
     *
     * @param zoomLevels 指定切割深度,级别
     * @param gpsPoints  指定一个矩形区域的左上角和右下角两点
     * @return
     */
    public static List<int[]> gpsToTiles(int[] zoomLevels, Point[] gpsPoints) {
        List<int[]> tiles = new ArrayList<int[]>();
        // After normalizing, gpsPoints[0] holds the minimum longitude and latitude and
        // gpsPoints[1] the maximum, whatever order the caller gave.
        gpsPoints = getMinMaxPoint(gpsPoints);
        for (int zoom : zoomLevels) {
            int[] begin = gpsToTile(zoom, gpsPoints[0]);
            int[] end = gpsToTile(zoom, gpsPoints[1]);
            for (int x = begin[1]; x <= end[1]; x++) {
                // Rows grow southward, so the higher latitude in end yields the smaller row; the
                // loop runs from end's row up to begin's row. Every tile at every listed zoom is
                // added, so a wide area at a high zoom can produce a very large list.
                for (int y = end[2]; y <= begin[2]; y++) {
                    tiles.add(new int[]{zoom, x, y});
                }
            }
        }
        return tiles;
    }

    /**
     * 获取矩形区域的最小坐标点和最大坐标点
     *
     * @param points gps点
     * @return
     */
    public static Point[] getMinMaxPoint(Point[] points) {
        // Arrays.asList is backed by the given array, so both sorts reorder the caller's array in
        // place.
        List<Point> list = Arrays.asList(points);
        Collections.sort(list, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                if (o1.getX() > o2.getX()) {
                    return 1;
                } else if (o1.getX() < o2.getX()) {
                    return -1;
                }
                return 0;
            }
        });
        // After the x sort the ends of the array hold the extreme longitudes; they must be read
        // before the y sort reorders it.
        double minx = points[0].getX();
        double maxx = points[points.length - 1].getX();
        Collections.sort(list, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                if (o1.getY() > o2.getY()) {
                    return 1;
                } else if (o1.getY() < o2.getY()) {
                    return -1;
                }
                return 0;
            }
        });
        // Min and max are taken independently, so the result is the bounding box even if the input
        // points are not opposite corners.
        double miny = points[0].getY();
        double maxy = points[points.length - 1].getY();
        return new Point[]{new Point(minx, miny), new Point(maxx, maxy)};
    }

    private BaseDownloadTask downloadMapImage(int level, int col, int row) throws Exception {

        // n ranges 0..7 and selects a prefix of "Galileo"; for col 5, row 2, n = (15 + 2) % 8 = 1,
        // giving "G". A value of 7 takes the whole word, so the substring stays in range for
        // non-negative input.
        int n = (col * 3 + row) % 8;
        String Galileo = "Galileo".substring(0, n);
        String url = "";
        switch (GoogleMapLayerType) {
            case 0:
                // Vector tiles always use the "mt2" subdomain, while the other types spread
                // requests over mt0..mt3 by col % 4 (col 5 gives "mt1").
                url = "http://mt2" + googleMapURL + "/vt/lyrs=m@158000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //地形图
            case 2:
                url = "http://mt" + col % 4 + googleMapURL + "/vt/lyrs=t@131,r@227000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //真实卫星的地图
            case 1:
                url = "http://mt" + col % 4 + googleMapURL + "/vt/lyrs=s&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            case 3:
                url = "http://mt" + col % 4 + googleMapURL + "/vt/imgtp=png32&lyrs=h@169000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
        }
//        变成通过网络下载的本地文件
        String folderPath = MapTools.defaultPath + "t" + GoogleMapLayerType + "/";
        // Only the type folder is created here; the level folder is part of the path handed to the
        // downloader.
        final File f1 = new File(folderPath);
        if (!f1.exists()) {
            f1.mkdir();
        }
        //创建 文件瓦块  地图文件夹
        String folderPath2 = folderPath + "l" + level + "/";
        String imgName = "c" + col + "r" + row + ".inc";
        // The task targets the same path loadMapImage checks, so a downloaded tile is later served
        // from the cache. Unlike loadMapImage, this always uses googleMapURL.
        return FileDownloader.getImpl().create(url)
                .setPath(folderPath2 + imgName);
    }

    /**
     * 地图下载
     *
     * @param levels         下载地图地级别
     * @param points         下载区域的左上角和右下触点
     * @param downloadlistener 下载事件
     */


    public void downloadMap(int[] levels, Point[] points, final MyFileDownloadListener downloadlistener) {

        List<BaseDownloadTask> tasks = new ArrayList<>();
        // Only the first and last entries are checked, so levels is expected in ascending order.
        if (levels[levels.length - 1] > maxLevel || levels[0] < minLevel) {
            throw new IllegalArgumentException("zoom must be < maxLevel && > minLevel");
        }

        List<int[]> items = gpsToTiles(levels, points);
        // The listener total is increased rather than replaced, so repeated calls sharing one
        // listener add up their tile counts.
        int total = downloadlistener.getTotal();
        downloadlistener.setTotal(total + items.size());
        for (int[] t : items) {
            int level = t[0];
            int col = t[1];
            int row = t[2];
            try {
                // A tile whose task cannot be built is skipped without notice, but it is still
                // counted in the listener total.
                tasks.add(downloadMapImage(t[0], t[1], t[2]));
            } catch (Exception ex) {
            }
        }
        start(tasks, downloadlistener);
    }

    private boolean start(List<BaseDownloadTask> tasks, FileDownloadListener downloadlistener) {
        // An empty task list starts nothing and returns false.
        if (tasks.size() <= 0) return false;
        // All tasks share one listener; per-task progress callbacks are disabled and each failed
        // task is retried twice.
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadlistener);
        queueSet.disableCallbackProgressTimes(); // 由于是队列任务, 不需要每个任务都回调`FileDownloadListener#progress`, 只关心每个任务是否完成
        queueSet.setAutoRetryTimes(2);    // 所有任务在下载失败的时候都自动重试2次
        queueSet.downloadTogether(tasks); // 并发执行该队列
        queueSet.start();
        return true;
    }

    /**
     * Shared by all layers: true bypasses the cache in loadMapImage so every tile is fetched again
     * and overwritten.
     */
    public static boolean isTilesUpdateTime = false;
    /**
     * Shared by all layers: 0 selects googleMapURL for the first fetch, and any other value uses
     * googleMapIncURL for both attempts.
     */
    public static int mapServiceType = 0;

    /**
     * 根据层次,和x,y来加载地图的瓦片,本地有缓存则读取缓存,否则联网请求并保存瓦片
     *
     * @param level
     * @param col   gps x坐标系
     * @param row   gps y坐标系
     * @return
     * @throws Exception
     */
    private byte[] loadMapImage(int level, int col, int row) throws Exception {
        String url = "";
        int n = (col * 3 + row) % 8;
        final String Galileo = "Galileo".substring(0, n);
        switch (GoogleMapLayerType) {
            //矢量地图
            case 0:
                url = "http://mt2" + (mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=m@158000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //地形图
            case 2:
                url = "http://mt" + col % 4 + (mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=t@131,r@227000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //真实卫星的地图
            case 1:
                url = "http://mt" + col % 4 + (mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=s&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //注记地图
            case 3:
                url = "http://mt" + col % 4 + (mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/" +
                        "vt/imgtp=png32&lyrs=h@169000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
        }
//        变成通过网络下载的本地文件
        String folderPath = MapTools.defaultPath + "t" + GoogleMapLayerType + "/";
        final File f1 = new File(folderPath);
        if (!f1.exists()) {
            f1.mkdir();
        }
        //创建 文件瓦块  地图文件夹
        String folderPath2 = folderPath + "l" + level + "/";
        final String imgName = "c" + col + "r" + row + ".inc";
        String imgf = folderPath2 + imgName;
        File filePath = new File(imgf);
        // A cached file that fails to decode is treated like a missing one and falls through to a
        // network fetch.
        Bitmap bitmap = filePath.exists() && (!isTilesUpdateTime) ? BitmapFactory.decodeFile(filePath.toString()) : null;
        if (bitmap != null) {
            // 实例化字节数组输出流
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // 把位图输出到字节数组流中
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // 拿到图片的字节数组
            return bos.toByteArray();
        } else {
            // Without a network the method shows a toast and returns null. mContext is always an
            // Activity because the constructor only accepts one, so the cast holds.
            if (ABAppUtil.isNetworkOK(mContext)) {
                // The first attempt uses getUrl with isfullurl true, whose host depends on
                // mapServiceType.
                final byte[] data = com.esri.core.internal.io.handler.a.a(getUrl(level, col, row, true), (Map) null);
                if (data == null || data.length == 0) {
                    // A null or empty result triggers a second request with isfullurl false, which
                    // always targets googleMapIncURL; its result is saved and returned without
                    // another check.
                    final byte[] data2 = com.esri.core.internal.io.handler.a.a(getUrl(level, col, row, false), (Map) null);
                    LogUtils.w("mapServiceType----0:google---" + mapServiceType + ",failed");
                    // The Runnable is invoked with run() directly, so the file is written
                    // synchronously on the tile-loading thread before the bytes are returned.
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveFile(folderPath2, data2, imgName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.run();
                    return data2;
                } else {
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveFile(folderPath2, data, imgName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.run();
                    return data;
                }

            } else {
                ((Activity) (mContext)).runOnUiThread(new Runnable() {
                    public void run() {
                        // Toasts must be shown on the UI thread, while tiles are loaded on a layer
                        // worker thread.
                        Toast.makeText(mContext, R.string.no_tile_res, Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
        }
    }

    /**
     * Builds the same URLs as loadMapImage; googleMapURL is chosen only when isfullurl is true and
     * mapServiceType is 0, and googleMapIncURL is used in every other case.
     */
    private String getUrl(int level, int col, int row, boolean isfullurl) {
        String url = "";
        int n = (col * 3 + row) % 8;
        final String Galileo = "Galileo".substring(0, n);
        switch (GoogleMapLayerType) {
            //矢量地图
            case 0:
                url = "http://mt2" + (isfullurl & mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=m@158000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //地形图
            case 2:
                url = "http://mt" + col % 4 + (isfullurl & mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=t@131,r@227000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //真实卫星的地图
            case 1:
                url = "http://mt" + col % 4 + (isfullurl & mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/vt/lyrs=s&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
            //注记地图
            case 3:
                url = "http://mt" + col % 4 + (isfullurl & mapServiceType == 0 ? googleMapURL : googleMapIncURL) + "/" +
                        "vt/imgtp=png32&lyrs=h@169000000&hl=zh-CN&gl=cn&x=" + col + "&y=" + row + "&z=" +
                        level + "&s=" + Galileo;
                break;
        }
        return url;
    }
}
