// Stand-in for the Paper API's World: the stand-in server's one world, holding its game rules.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class World {
    final Map<String, Object> rules = new ConcurrentHashMap<>(Map.of(GameRule.ANNOUNCE_ADVANCEMENTS.name, true));

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule.name); }
}
