/*
 * Publishes StatsLeaf objects as platform MBeans named
 * shaded.com.k2view.fabric:type=stats,category=...,stats=entry, plus ",key=key" for key leaves.
 * Registration failures, including a name already taken, are logged rather than thrown, so
 * recording stats goes on.
 */
package shaded.com.k2view.fabric.common.stats;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import shaded.com.k2view.fabric.common.Log;

class JmxPublisher {

    static void register(Stats stats, String entry, String key, StatsLeaf leaf) {
        try {
            StatsMBean smb = new StatsMBean(stats.info, leaf, stats.types);
            String name = "type=stats,category=" + stats.category + ",stats=" + sanitize(entry);
            if (key != null) name += ",key=" + sanitize(key);
            register(name, smb);
        } catch (Throwable e) {
            Log.a(JmxPublisher.class).error(e);
        }
    }

    /**
     * Replaces every character other than letters, digits, underscore and dot with an underscore,
     * so "a b:c" becomes "a_b_c". StatsSnapshot.asJmx uses the same mapping.
     */
    static String sanitize(String key) {
        return key.replaceAll("[^A-Za-z0-9_.]", "_");
    }

    private static void register(String name, Object bean) throws JMException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName on = new ObjectName("shaded.com.k2view.fabric:" + name);
        mbs.registerMBean(bean, on);
    }
}
