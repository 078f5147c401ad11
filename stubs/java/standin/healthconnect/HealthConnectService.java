/*
 * Stand-in for Android 14+'s Health Connect system service, which Robolectric does not have. The
 * real androidx connect-client and the platform's HealthConnectManager run on top of it; it keeps
 * the records inserted into it in memory and refuses a record whose write permission the app has
 * not been granted. The start and the tests set it in place as the "healthconnect" system service.
 * See README.md.
 */
package standin.healthconnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.Record;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper;
import android.os.Binder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HealthConnectService implements InvocationHandler {
    private final List<Record> records = new ArrayList<>();
    private Context context;

    /** The platform's manager, talking to this service. */
    public HealthConnectManager manager(Context context) throws ReflectiveOperationException {
        this.context = context;
        IHealthConnectService service = (IHealthConnectService) Proxy.newProxyInstance(
                IHealthConnectService.class.getClassLoader(), new Class<?>[] {IHealthConnectService.class}, this);
        Constructor<HealthConnectManager> constructor =
                HealthConnectManager.class.getDeclaredConstructor(Context.class, IHealthConnectService.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context, service);
    }

    /** The records stored so far, as the platform hands them back. */
    public synchronized List<Record> records() {
        return new ArrayList<>(records);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "insertRecords":
                return insertRecords((RecordsParcel) args[1], (IInsertRecordsResponseCallback) args[2]);
            case "asBinder":
                return new Binder();
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "HealthConnectService stand-in";
            default:
                // Every call but insertRecords and the Object methods throws here, where the
                // platform service also reads, updates and deletes records.
                throw new UnsupportedOperationException("Health Connect stand-in has no " + method.getName());
        }
    }

    private Object insertRecords(RecordsParcel parcel, IInsertRecordsResponseCallback callback) throws Exception {
        for (RecordInternal<?> record : parcel.getRecords()) {
            String permission = HealthPermissions.getHealthWritePermission(
                    RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(record.getRecordType()));
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                callback.onError(new HealthConnectExceptionParcel(new HealthConnectException(
                        HealthConnectException.ERROR_SECURITY, "Caller doesn't have " + permission)));
                return null;
            }
        }
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (RecordInternal<?> record : parcel.getRecords()) {
                // A fresh random UUID even for a record with a client record id, from which the
                // platform derives a name-based UUID instead.
                String id = UUID.randomUUID().toString();
                record.setUuid(id);
                records.add(record.toExternalRecord());
                ids.add(id);
            }
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
        return null;
    }
}
