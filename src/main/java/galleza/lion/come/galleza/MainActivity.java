/*
 * Runs one screen built around a single text field that holds a link: buttons pull the first URL
 * out of pasted text, send it to a parsing service, download it, stream it, open it in a browser
 * or share it. The update check, the analysis request and DownLoad each run on a background thread
 * and report back only by posting a what code to handler, which applies the result on the main
 * thread. The update check starts from onCreate, and its outcome decides whether analysis becomes
 * usable or a dialog closes the screen. Playback shares one MediaPlayer, and the play flag tracks
 * its state for the toggle button.
 */
package galleza.lion.come.galleza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {
    /**
     * These are message codes. The AN_ codes come from the analysis thread, the UP_ codes from the
     * update check, and DL_SUCCESS and DL_FAIL from DownLoad, which refers to them by name.
     * handler switches on all of them, so every value must stay distinct.
     */
    static final int AN_SUCCESS = 100;		//成功
    static final int AN_FAIL = 101;			//失败
    static final int AN_UNANALY = 102;		//无法解析
    static final int UP_UPDATE = 103;       //版本更新
    static final int UP_FAIL = 104;         //连接失败
    static final int UP_SUCCESS = 105;         //已是最新版本
    static final int AN_UNCODE = 106;       //编码失败
    static final int DL_SUCCESS = 107;       //下载成功
    static final int DL_FAIL = 108;       //下载失败

    /**
     * This is kept as a field rather than a local because handleMessage has to re-enable it after
     * a download ends.
     */
    public Button btn_download;
    private EditText et_url;
    private Button btn_analysis;
    /**
     * This flag is true only from onPrepared until a stop, completion or error. While prepareAsync
     * is still loading it stays false, so a second press during loading takes the start branch
     * again: it resets the player and sets the source anew.
     */
    private boolean play=false;

    /**
     * One player serves the whole activity. Each new URL reuses it through reset instead of
     * creating another instance.
     */
    MediaPlayer player = new MediaPlayer();

    /**
     * stop comes before release because a released MediaPlayer can no longer be used. Nulling the
     * field afterwards is what tells onDestroy to skip a second release.
     */
    @Override
    public void finish() {
        super.finish();
        player.stop();
        player.release();
        player=null;
    }

    // finish leaves player null; a screen destroyed without it, as on rotation, releases it here.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below; otherwise the lookups return
        // null.
        setContentView(R.layout.activity_main);//获取界面上的控件
        Button btn_extracturl = findViewById(R.id.btn_extracturl);
        btn_download = findViewById(R.id.btn_download);
        // Declared final because the anonymous player listeners below capture it to change its
        // text.
        final Button btn_player = findViewById(R.id.btn_player);
        Button btn_paste = findViewById(R.id.btn_paste);
        Button btn_share = findViewById(R.id.btn_share);
        Button btn_about = findViewById(R.id.btn_about);
        et_url = findViewById(R.id.et_url);
        btn_analysis = findViewById(R.id.btn_analysis);
        Button btn_browser = findViewById(R.id.btn_browser);

        //地址提取按钮
        btn_extracturl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed so that a field holding only spaces counts as empty and
                // shows the hint instead of running the regex.
                String source = et_url.getText().toString().trim();
                if (source.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请在编辑框粘贴上要榨取的地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Takes the whole first match rather than a group. A match is a scheme of http,
                // ftp or https, then either a dotted host whose last label has 2 to 6 letters or a
                // dotted IPv4 address, then optional :port parts of up to four digits, then an
                // optional path. A space is outside the path's character class, so it ends the
                // match and any surrounding words are dropped.
                String extracted = ExtractRegex.extract(source, "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?", false);
                if (extracted !=null) {
                    et_url.setText(extracted);
                    Toast.makeText(MainActivity.this, "地址榨取成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "地址榨取失败！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //下载按钮
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = Environment.getExternalStorageDirectory();
                File folder = new File(file+"/天星解析器");
                // The mkdir result is not checked. If the folder can't be created, DownLoad fails
                // to open its output file and posts DL_FAIL.
                folder.mkdir();
                String url = et_url.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(MainActivity.this, "没有地址能下载", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The button is disabled before the thread starts, so another tap can't start
                    // a parallel download. handler enables it again on either DL_ code.
                    btn_download.setEnabled(false);
                    System.out.println("输出路径:"+file);
                    // DownLoad names the saved file after the part of the URL that follows the
                    // last slash. The folder path passed here is the one created above.
                    new DownLoad(url,file.getAbsolutePath()+"/天星解析器", handler).start();
                }
            }
        });
        //网络播放按钮
        //MediaPlayer播放
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // reset returns the player to idle so the next press can set a new source. Returning
            // false means MediaPlayer also calls the completion listener, so its toast follows
            // this one.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                btn_player.setText("播放");
                play = false;
                player.reset();
                Toast.makeText(MainActivity.this, "播放错误", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                play = false;
                btn_player.setText("播放");
                Toast.makeText(MainActivity.this, "播放完毕", Toast.LENGTH_SHORT).show();
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This only runs once prepareAsync has finished, so playback and the play flag
                // start here rather than at the button press.
                btn_player.setText("停止");
                player.start();
                Toast.makeText(MainActivity.this, "开始播放", Toast.LENGTH_SHORT).show();
                play = true;
            }
        });
        btn_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while playing stops the player. A stopped player must be reset before it
                // can take a new source, which the other branch always does first.
                if (play) {
                    player.stop();
                    btn_player.setText("播放");
                    play = false;
                } else {
                    String url = et_url.getText().toString().trim();
                    if (url.isEmpty()) {
                        Toast.makeText(MainActivity.this, "没有可以播放的地址", Toast.LENGTH_SHORT).show();
                    } else {
                        btn_player.setText("加载中");
                        // Whether the player was stopped, completed, errored or is still loading,
                        // reset brings it back to idle, which setDataSource requires.
                        player.reset();
                        try {
                            player.setDataSource(url);
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync returns at once. The button keeps its loading text
                            // until onPrepared or onError replaces it.
                            player.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "读取网络资源失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        //分析按钮
        // The analysis button is enabled only when the update check posts UP_SUCCESS.
        btn_analysis.setOnClickListener(new ListenerAnalysis());
        //粘贴按钮
        btn_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard= (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip=clipboard.getPrimaryClip();
                if (clip ==null ||clip.getItemCount() ==0) {
                    Toast.makeText(MainActivity.this,"没有可粘贴的数据",Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first clip item is used. coerceToText turns an item that holds a
                    // URI or intent instead of text into text, so any clip can be pasted.
                    et_url.setText(clip.getItemAt(0).coerceToText(MainActivity.this).toString());
                    Toast.makeText(MainActivity.this,"以粘贴",Toast.LENGTH_SHORT).show();
                }
            }
        });
        //分享按钮
        btn_share.setOnClickListener(new ListenerShare());
        //关于按钮
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        //游览器播放按钮
        btn_browser.setOnClickListener(new ListenerBrowser());
        //获取应用的版本号后,读取服务器网页并解析出版本号,比较两个版本号大小，如果服务器的大,提示到群里下载新版本；否则启用解析按钮
        softwareUpdate();
    }
    //处理子线程发来的消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // This runs on the main thread, because the handler is created there along with the
        // activity, so touching views here is allowed; the worker threads only send messages.
        // msg.obj is cast to String for every code. DownLoad sends empty messages, so for the DL_
        // codes the cast yields null, which those cases never read.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String text = (String) msg.obj;
            switch (msg.what) {
                case AN_SUCCESS:
                    // The parsed link replaces the field's text, so extract, download, play,
                    // browse and share then act on it.
                    et_url.setText(text);
                    Toast.makeText(MainActivity.this, "解析成功", Toast.LENGTH_SHORT).show();
                    break;
                case AN_FAIL:
                    Toast.makeText(MainActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
                    break;
                case AN_UNANALY:
                    Toast.makeText(MainActivity.this, "不支持的地址", Toast.LENGTH_SHORT).show();
                    break;
                // text is the server version string used in the title. Both buttons call finish,
                // so the screen closes whichever one is chosen.
                case UP_UPDATE:
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(MainActivity.this);
                    updateBuilder.setTitle("检测到新版本:"+text);
                    updateBuilder.setMessage("有新版本，是否到群里下载一个？");
                    updateBuilder.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWeb("https://chat-group.example/join");
                            finish();
                        }
                    });
                    updateBuilder.setNegativeButton("不了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    updateBuilder.show();
                    break;
                // As with UP_UPDATE, both buttons finish the screen. btn_analysis is not enabled
                // on this path.
                case UP_FAIL:
                    AlertDialog.Builder failBuilder = new AlertDialog.Builder(MainActivity.this);
                    failBuilder.setTitle("联网失败");
                    failBuilder.setMessage("联网失败，到群里问问吧！");
                    failBuilder.setPositiveButton("点击加入群聊安卓软件群",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWeb("https://chat-group.example/join");
                            finish();
                        }
                    });
                    failBuilder.setNegativeButton("不了",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    failBuilder.show();
                    break;
                case UP_SUCCESS:
                    btn_analysis.setEnabled(true);
                    break;
                case AN_UNCODE:
                    Toast.makeText(MainActivity.this, "UTF-8编码失败", Toast.LENGTH_SHORT).show();
                    break;
                case DL_SUCCESS:
                    Toast.makeText(MainActivity.this, "下载完成", Toast.LENGTH_SHORT).show();
                    btn_download.setEnabled(true);
                    break;
                case DL_FAIL:
                    Toast.makeText(MainActivity.this, "下载失败！", Toast.LENGTH_SHORT).show();
                    btn_download.setEnabled(true);
                    break;
            }
        }
    };
    //软件更新
    private void softwareUpdate() {
        // The page is fetched on a worker thread because Android refuses network calls on the main
        // thread. Each failure that is caught (IOException, a non-200 status, a missing version or
        // NameNotFoundException) is reported as UP_FAIL.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                HttpURLConnection con = null;
                try {
                    URL url =new URL("http://parser.example/tool/2814.html");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(30000);
                    if (con.getResponseCode() ==HttpURLConnection.HTTP_OK) {
                        String str = Utils.getStringFromStream(con.getInputStream());
                        // Captures one digit, a dot and one digit after the marker word. For
                        // example, a page containing 版本2.5 gives the string 2.5.
                        String versionText = ExtractRegex.extract(str, "版本(\\d\\.\\d)", true);
                        // obj is set before any branch so that the UP_UPDATE dialog can show the
                        // server version in its title.
                        msg.obj = versionText;
                        try {
                            if (versionText == null || versionText.isEmpty()) {
                                msg.what = UP_FAIL;
                                handler.sendMessage(msg);
                                return;
                            }
                            // Versions compare as doubles, so versionName must parse as a number.
                            // For example, local 1.5 against server 2.0 posts UP_UPDATE, while
                            // local 2.0 against 2.0 posts UP_SUCCESS.
                            double localVersion = Double.parseDouble(getVersion());
                            double serverVersion = Double.parseDouble(versionText);
                            if (localVersion<serverVersion) {
                                msg.what = UP_UPDATE;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = UP_SUCCESS;
                                handler.sendMessage(msg);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            msg.what = UP_FAIL;
                            handler.sendMessage(msg);
                        }
                    } else {
                        msg.what = UP_FAIL;
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.what = UP_FAIL;
                    handler.sendMessage(msg);
                }
            }
        }.start();

    }
    //获取应用的版本号
    private String getVersion() throws PackageManager.NameNotFoundException {
        // Reads versionName from this app's own package info. The caller turns
        // NameNotFoundException into UP_FAIL.
        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
        return info.versionName;
    }
    //打开网站
    private void openWeb(String url) {
        // Any app that handles ACTION_VIEW for this URI can open it. If none can, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    //显示关于对话框
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("关于我");
        builder.setMessage("欢迎使用天星外链解析器，目前支持的平台有：天意云盘、唱吧、全民K歌、喜马拉雅FM酷我音乐。如果觉得这款软件不错，请把他分享给你的朋友，如有意见或建议，请加群反馈。感谢你的使用，祝使用愉快。");
        // Unlike the update dialogs, this one opens the join page without finishing the screen.
        // The negative button just dismisses the dialog.
        builder.setPositiveButton("点击按钮加入群聊【安卓软件群", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWeb("https://chat-group.example/join");
            }
        });
        builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    //游览器播放监听器
    private  class  ListenerBrowser implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The trimmed field text goes to openWeb as it is, so the field needs to hold a
            // complete URL, such as one produced by extract or analysis.
            String url = et_url.getText().toString().trim();
            if (url.isEmpty()) {
                Toast.makeText(MainActivity.this, "没有可访问的地址", Toast.LENGTH_SHORT).show();
            } else {
                openWeb(url);
            }
        }
    }
    //解析地址和监听器
    private class ListenerAnalysis implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each press starts its own thread. Several presses can run at once, and each posts
            // its own result.
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    String urlStr = et_url.getText().toString().trim();
                    // An empty field returns without sending any message, so the user sees no
                    // toast.
                    if (urlStr.isEmpty()) {
                        return;
                    }
                    String body = "";
                    try {
                        // Encodes the text as a form body. For example, the input "a b&c" becomes
                        // url=a+b%26c.
                        body = "url="+ URLEncoder.encode(urlStr, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        msg.what = AN_UNCODE;
                        handler.sendMessage(msg);
                        return;
                    }
                    try {
                        URL url =new URL("http://parser.example/download/");
                        //创建一个http连接
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        //使用post请求
                        con.setRequestMethod("POST");
                        //设置连接超时时间
                        con.setConnectTimeout(30000);
                        //设置请求参数类型
                        con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                        //设置连接参数
                        con.setRequestProperty("Context-Length", String.valueOf(body.length()));
                        //设置允许写
                        con.setDoOutput(true);
                        //执行连接并写入数据
                        OutputStream out = con.getOutputStream();
                        // getBytes uses the default charset, but after URL encoding the body is
                        // plain ASCII, so the bytes written match body.length().
                        out.write(body.getBytes());
                        // Getting the response code sends the written body and waits for the
                        // status line.
                        int code = con.getResponseCode();
                        if (code ==HttpURLConnection.HTTP_OK) {
                            //请求成功
                            String html = Utils.getStringFromStream(con.getInputStream());
                            // Captures the text between value=" and the first quote that is
                            // directly followed by readonly=. For example, value="abc"readonly=
                            // gives abc. No match, which returns null, or an empty capture leads
                            // to AN_UNANALY.
                            String result = ExtractRegex.extract(html, "value=\"(.*?)\"readonly=", true);
                            if (result !=null && !result.isEmpty()) {
                                msg.what = AN_SUCCESS;
                            } else {
                                msg.what = AN_UNANALY;
                            }
                            // obj is set for both codes. For AN_UNANALY it is null or empty, and
                            // handler does not read it in that case.
                            msg.obj = result;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = AN_FAIL;
                            handler.sendMessage(msg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        msg.what = AN_FAIL;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }
    //分享监听器
    private class ListenerShare implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An empty field only shows a toast. Otherwise the text is sent as plain text through
            // the system chooser to any app that accepts ACTION_SEND.
            String url = et_url.getText().toString().trim();
            Intent intent = new Intent();
            if (url.isEmpty()) {
                Toast.makeText(MainActivity.this, "没有地址能分享", Toast.LENGTH_SHORT).show();
            } else {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "分享到"));
            }
        }
    }
}
