// Stand-in for the Paper API's BanEntry.
package org.bukkit;

import java.util.Date;

/**
 * Unlike Bukkit's, this entry has no expiration date.
 */
public final class BanEntry<T> {
    private final T target;
    private final String reason;
    private final Date created;
    private final String source;

    public BanEntry(T target, String reason, Date created, String source) {
        this.target = target;
        this.reason = reason;
        this.created = created;
        this.source = source;
    }

    public T getBanTarget() { return target; }
    public String getReason() { return reason; }
    public Date getCreated() { return created; }
    public String getSource() { return source; }
}
