package galleza.lion.come.galleza;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Worker thread that fetches urlStr with GET and saves it into folder. Each run ends by
 * posting DL_SUCCESS or DL_FAIL to handler, which re-enables the download button.
 */
public class DownLoad extends Thread {
    String urlStr,folder;
    Handler handler;
    public DownLoad(String urlStr, String folder, Handler handler) {
        this.urlStr =urlStr;
        this.folder =folder;
        this.handler =handler;
        System.out.println("路径:"+folder);
        System.out.println(getName(urlStr));
    }
    private String getName(String urlStr) {
        String parts[] = urlStr.split("/");
        return  parts[parts.length-1];
    }

    @Override
    public void run() {
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("挂掉1");
            handler.sendEmptyMessage(MainActivity.DL_FAIL);
            return;
        }
        // code stays 0 if the request throws, so the else branch below reports DL_FAIL.
        int code = 0;
        InputStream in = null;
        try {
            con.setRequestMethod("GET");
            con.setConnectTimeout(60000);
            code = con.getResponseCode();
            in = con.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("查看返回码"+code);
        if (code == HttpURLConnection.HTTP_OK) {
            FileOutputStream out = null;
            // DL_FAIL when the copy breaks off, so a partial file is not reported as downloaded.
            int result = MainActivity.DL_SUCCESS;
            try {
                out = new FileOutputStream(new File(folder+"/"+getName(urlStr)));
                // Copies in chunks of up to 512000 bytes until read returns -1.
                byte buffer[] = new byte[512000];
                int len =-1;
                while ((len = in.read(buffer)) !=-1) {
                    out.write(buffer,0,len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = MainActivity.DL_FAIL;
            }
            try {
                in.close();
                // out is null when the file could not be opened.
                if (out != null) {
                    out.close();
                }
                handler.sendEmptyMessage(result);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MainActivity.DL_FAIL);
            }
        } else {
            con.disconnect();
            handler.sendEmptyMessage(MainActivity.DL_FAIL);
        }
        System.out.println("挂掉5");
    }
}
