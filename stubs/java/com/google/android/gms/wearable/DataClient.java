/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DataClient {
    private final Map<String, DataItem> items = new HashMap<>();

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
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

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
