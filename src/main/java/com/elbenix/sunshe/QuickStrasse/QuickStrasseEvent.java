package com.elbenix.sunshe.QuickStrasse;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The task that the listener hands to the scheduler: when it runs, the player is teleported to the
 * target.
 */
public class QuickStrasseEvent implements Runnable {

Player player;
Location target;

	public QuickStrasseEvent(Player player, Location target) {
		this.player = player;
		this.target = target;
	}

	public void run() {
		player.teleport(target);
	}
}
