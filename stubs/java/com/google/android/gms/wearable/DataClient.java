/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DataClient {
    private final Map<String, DataItem> items = new HashMap<>();

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
        // The item shares the request's DataMap, so later puts into that map change the stored
        // item; Play services stores the data serialized as it was at the put.
        DataItem item = new DataItem(request.getUri(), request.dataMap);
        items.put(request.getUri().getPath(), item);
        return Tasks.forResult(item);
    }

    /** The item last put at the path of uri, or null: how the watch reads what the phone put. */
    public synchronized Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(items.get(uri.getPath()));
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset == null)
            return Tasks.forException(new IllegalArgumentException("asset is null"));
        return Tasks.forResult(new GetFdForAssetResponse(asset.bytes));
    }

    public static class GetFdForAssetResponse {
        private final byte[] bytes;

        GetFdForAssetResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        /** Like Google Play services, a pipe that a writer fills while the reader drains it. */
        public InputStream getInputStream() {
            PipedInputStream in = new PipedInputStream(1024);
            try {
                PipedOutputStream out = new PipedOutputStream(in);
                Thread writer = new Thread(() -> {
                    try (PipedOutputStream pipe = out) {
                        pipe.write(bytes);
                    } catch (IOException readerClosed) {
                    }
                });
                writer.setDaemon(true);
                writer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return in;
        }
    }
}
