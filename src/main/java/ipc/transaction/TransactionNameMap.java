/*
 * Builds a map from Binder transaction codes to method names by reflecting over the nested Stub
 * class of the named interface. It reads each field whose name starts with TRANSACTION_ and keeps
 * the name without that prefix. For example, a field TRANSACTION_play holding 1 gives the entry 1
 * → "play".
 */
package ipc.transaction;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TransactionNameMap {
    public String interfaceName;
    public HashMap<Integer, String> transactionNames = new HashMap<>();

    public TransactionNameMap(String interfaceName) {
        this.interfaceName = interfaceName;
        loadTransactionNames();
    }

    public final void loadTransactionNames() {
        try {
            // interfaceName must be the binary class name. A missing class or an unreadable field
            // is only printed, leaving the map empty or partly filled.
            Class<?> stubClass = Class.forName(interfaceName + "$Stub");
            Field[] fields = stubClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().startsWith("TRANSACTION_")) {
                    field.setAccessible(true);
                    // The fields are static, so the object passed to getInt is ignored.
                    int transactionCode = field.getInt(stubClass);
                    String methodName = field.getName().replaceFirst("TRANSACTION_", "");
                    transactionNames.put(transactionCode, methodName);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
