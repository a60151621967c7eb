package com.elbenix.sunshe.QuickStrasse;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class QuickStrasse extends JavaPlugin {

/**
 * The player names by slot. The listener's per-player arrays use the same 201 slots, and a free
 * slot is null.
 */
List<String> playerNames = Arrays.asList(new String[201]);
Random random = new Random();

	public void onEnable() {
		QuickStrassePlayerListener playerListener = new QuickStrassePlayerListener(this);
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_MOVE, playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_TELEPORT, playerListener, Event.Priority.Normal, this);
	}

	public void onDisable() {
	}

// Gives the player the first free slot, unless they already hold one, and returns it.
public int addPlayer(String name) {
	int index = playerNames.indexOf(name);
	if (index == -1) {
		index = playerNames.indexOf(null);
		playerNames.set(index, name);
	}
	return index;
}

public void removePlayer(String name) {
	int index = playerNames.indexOf(name);
	if (index != -1) { playerNames.set(index, null); }
}

/**
 * A player who was online before the plugin was enabled never joined in its sight, so they get
 * a slot when first looked up.
 */
public int findPlayerIndex(String name) {
	return addPlayer(name);
}

// Block keys hold only digits and minus signs, so a key of letters never equals one.
public String randomKey(int length) {
	StringBuilder key = new StringBuilder();
	for (int i = 0; i < length; i++) {
		key.append((char) ('a' + random.nextInt(26)));
	}
	return key.toString();
}
}
