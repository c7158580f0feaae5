/*
 * Exposes one StatsLeaf as a read-only DynamicMBean. Attribute names are StatsType names read
 * through StatsLeaf.value, and the single operation, reset, clears the leaf. getMBeanInfo
 * advertises only the types given to the constructor, but getAttribute resolves any StatsType
 * name.
 */
package shaded.com.k2view.fabric.common.stats;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

class StatsMBean implements DynamicMBean {
    private final String description;
    private final StatsLeaf leaf;
    private final StatsType[] types;

    StatsMBean(String description, StatsLeaf leaf, StatsType[] types) {
        this.description = description;
        this.leaf = leaf;
        this.types = types;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        return get(attribute);
    }

    /**
     * An unknown name makes StatsType.valueOf throw, and that surfaces as
     * AttributeNotFoundException. For example "count" is found, but "Count" is not.
     */
    private long get(String attribute) throws AttributeNotFoundException {
        try {
            return leaf.value(attribute);
        } catch (Exception e) {
            throw new AttributeNotFoundException(attribute);
        }
    }

    /**
     * Attributes are read-only, so writes are ignored without error.
     */
    @Override
    public void setAttribute(Attribute attribute) {
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList al = new AttributeList();
        for (String attribute : attributes)
            try {
                al.add(new Attribute(attribute, get(attribute)));
            } catch (AttributeNotFoundException e) {
                // return what can be found
            }
        return al;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        // Returns the last value the leaf held before the reset; any other operation name yields
        // null.
        if ("reset".equals(actionName))
            return leaf.reset();
        return null;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> mbais = new ArrayList<>();
        for (StatsType type : types) {
            // Each attribute is declared long, readable, not writable and not an is-getter.
            MBeanAttributeInfo mbai = new MBeanAttributeInfo(type.toString(), "long", type.info, true, false, false);
            mbais.add(mbai);
        }
        return new MBeanInfo(StatsMBean.class.toString(), description, mbais.toArray(new MBeanAttributeInfo[0]), new MBeanConstructorInfo[0],
                new MBeanOperationInfo[]{
                        new MBeanOperationInfo("reset", "Reset the stats for this stats tree", new MBeanParameterInfo[0], "long", MBeanOperationInfo.ACTION_INFO)
                }, new MBeanNotificationInfo[0]);
    }
}
