/*
 * Publishes a string map supplied on demand as a read-only dynamic MBean on the platform server,
 * with one String attribute per key. The supplier is called at most once per second, and every
 * read in between is served from the cached map. Writes are ignored and operations return null.
 * Registration errors are logged rather than thrown, so the caller keeps running without JMX.
 */
package shaded.com.k2view.fabric.common.ini;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Time;

class JmxPublisher implements DynamicMBean {
    private Supplier<Map<String, String>> snapshotSupplier;
    private long last = 0;
    private Map<String, String> snapshot;

    private JmxPublisher(String name, Supplier<Map<String, String>> snapshotSupplier) {
        try {
            this.snapshotSupplier = snapshotSupplier;
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // The name becomes the key property, so "file" and "memory" register as two separate
            // beans.
            ObjectName on = new ObjectName("shaded.com.k2view.fabric:type=configurator,key=" + name);
            mbs.registerMBean(this, on);
        } catch (Throwable e) {
            // Catches Throwable, so even a duplicate registration only logs.
            Log.a(JmxPublisher.class).error(e);
        }
    }

    // the snapshot is refreshed at most once per second
    private synchronized Map<String, String> snapshot() {
        // last starts at 0, so the first call always fetches. After that, the supplier runs only
        // when more than Time.SECOND has passed since the last fetch.
        if (Time.now() - last > Time.SECOND) {
            snapshot = snapshotSupplier.get();
            last = Time.now();
        }
        return snapshot;
    }

    static void register(String name, Supplier<Map<String, String>> snapshot) {
        // The constructor registers the new object with the platform server, which keeps it
        // reachable, so the result is not kept.
        new JmxPublisher(name, snapshot);
    }

    public Object getAttribute(String attribute) {
        // A key missing from the snapshot reads as null.
        return snapshot().get(attribute);
    }

    /**
     * Writes are ignored, so every attribute is read-only.
     */
    public void setAttribute(Attribute attribute) {
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList al = new AttributeList();
        for (String name : attributes) {
            al.add(new Attribute(name, snapshot().get(name)));
        }
        return al;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    public Object invoke(String actionName, Object[] params, String[] signature) {
        return null;
    }

    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> mbais = new ArrayList<>();
        // Attribute names come sorted from the current snapshot, so keys added later show up the
        // next time a JMX client asks for the bean info.
        snapshot().keySet().stream().sorted().forEach(key -> {
            // Readable, not writable and not an "is" getter.
            MBeanAttributeInfo mbai = new MBeanAttributeInfo(
                    key, "String", "", true,
                    false, false);
            mbais.add(mbai);
        });
        return new MBeanInfo(JmxPublisher.class.toString(),
                "configurator",
                mbais.toArray(new MBeanAttributeInfo[0]),
                new MBeanConstructorInfo[0],
                new MBeanOperationInfo[0],
                new MBeanNotificationInfo[0]);
    }
}
