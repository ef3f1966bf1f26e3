/*
 * Moves files over HttpURLConnection. open adds a custom TLS socket factory for https URLs. copy
 * streams the bytes in 8 KB chunks and reports progress. download and upload each own one
 * connection, close their streams, and disconnect in finally blocks in reverse order of opening.
 * An IOException passes up, except from the Message overload, which turns it into false.
 */
package kz.prirodor.messenger.services;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kz.prirodor.messenger.model.Message;

/**
 * Moves files over HTTP(S): media files to and from the server's file address, and the static map
 * preview of a location message. Progress goes to the listener in percent; a listener that answers
 * false stops the transfer.
 */
public class MapDownloader
{
    /**
     * Chunk size for copy. Progress is reported once per chunk read.
     */
    private static final int BUFFER_SIZE = 8192;

    private static HttpURLConnection open(Uri uri) throws IOException
    {
        // The URL scheme decides the connection type: http gives a plain HttpURLConnection, and
        // only https takes the branch below.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (connection instanceof HttpsURLConnection)
        {
            try
            {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered. A null SecureRandom
                // leaves the random source to the provider.
                context.init(null, new TrustManager[]{new DefaultTrustManager()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException(e);
            }
        }
        return connection;
    }

    // Returns false as soon as the listener answers false.
    private static boolean copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
            done += read;
            // With total 20000, the first 8192-byte chunk reports 8192*100/20000 = 40. A total of
            // 0 or less, as for an unknown length, reports 0 throughout.
            if (listener != null && !listener.updateProgress(total > 0 ? (int) (done * 100 / total) : 0))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches uri into file. Returns true when the whole body is stored, false when the listener
     * stopped it.
     */
    public static boolean download(File file, Uri uri, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = open(uri);
        try
        {
            InputStream in = connection.getInputStream();
            try
            {
                // A received file goes to its chat's media folder, which may not exist yet.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    // getContentLength returns -1 when the server sends no length, which copy
                    // treats as unknown. A stopped or failed copy leaves the bytes written so far
                    // in file.
                    return copy(in, out, connection.getContentLength(), listener);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            // Runs last, after both streams are closed, and also when an exception is thrown.
            connection.disconnect();
        }
    }

    /**
     * Fetches the map preview of a location message; a failure returns false.
     */
    public static boolean download(File file, Uri uri, Message message)
    {
        try
        {
            // The cast picks the ProgressListener overload, because a bare null would match both
            // three-argument download methods.
            return download(file, uri, (ProgressListener) null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends file as the body of a PUT to uri. Returns true when the server accepts it, false when
     * the listener stopped it.
     */
    public static boolean upload(File file, Uri uri, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = open(uri);
        try
        {
            // The length is read once and used both as the declared body size and as the progress
            // total.
            long length = file.length();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends Content-Length and streams the body instead of
            // buffering it all in memory. The bytes written must match length exactly.
            connection.setFixedLengthStreamingMode(length);
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            boolean complete;
            try
            {
                complete = copy(in, out, length, listener);
            }
            finally
            {
                in.close();
            }
            // A stopped upload is dropped with the connection: closing a fixed-length body that is
            // short would throw.
            if (!complete)
            {
                return false;
            }
            out.close();
            // Closing the body first completes the request, and getResponseCode then waits for the
            // server's reply.
            int code = connection.getResponseCode();
            // Integer division keeps the class: 201 gives 2 and passes, while 404 gives 4 and
            // throws.
            if (code / 100 != 2)
            {
                throw new IOException("Upload failed: HTTP " + code);
            }
            return true;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
