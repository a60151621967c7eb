/*
 * Keeps player names registered with the plugin on join and quit. On each move or teleport it
 * checks whether the block under the player is type 20 with exactly two type 35 neighbours, and if
 * so asks findNextBlock for the next block ahead in the facing direction and schedules a teleport
 * there through scheduleTeleport. Per-player state lives in three 201-slot arrays indexed by
 * plugin.findPlayerIndex, while currentMode is one value shared by every player and passed from
 * findNextBlock to the handler that called it. lastBlockKeys is filled with random keys on the
 * first bridge check, and that check always runs before findNextBlock reads a key.
 */
package com.elbenix.sunshe.QuickStrasse;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitScheduler;

public class QuickStrassePlayerListener extends PlayerListener{

/**
 * Assigned by every constructor call, so all listener instances share the plugin passed most
 * recently; it supplies the player registry, random keys and the scheduler.
 */
public static QuickStrasse plugin;
/**
 * Per-player key of the last block findNextBlock moved the player onto, or a random 48-character
 * string from plugin.randomKey; a candidate whose key matches it, ignoring case, is skipped, so
 * the player is not sent back onto a block just used.
 */
String[] lastBlockKeys = new String[201];
/**
 * Per-player tally of step-up or step-down matches; a vertical jump is returned only on the second
 * match, after which the tally restarts at 0.
 */
int[] bridgeCounts = new int[201];
/**
 * Per-player mode, written only when a teleport happens with a mode different from the stored one;
 * every slot starts at 0.
 */
int[] previousModes = new int[201];
/**
 * Set by findNextBlock to 1 for a level or turning step, 2 for a step up and 3 for a step down,
 * then read by the handler right after the call.
 */
int currentMode = 0;
/**
 * Becomes true once initKeys has run, so the key fill happens once per listener.
 */
boolean keysInitialized = false;

	public QuickStrassePlayerListener(QuickStrasse instance) {
		plugin = instance;

	}

@Override
public void onPlayerJoin(PlayerJoinEvent event) {
	Player player = event.getPlayer();
	// Registers the name so findPlayerIndex can map it to a slot in the per-player arrays.
	plugin.addPlayer(player.getName());

}

@Override
public void onPlayerQuit(PlayerQuitEvent event) {
	Player player = event.getPlayer();
	// Drops the name from the plugin's registry.
	plugin.removePlayer(player.getName());
	
}


@Override
public void onPlayerTeleport(PlayerTeleportEvent event) {
	Player player = event.getPlayer();
	// Blocks the event thread for at least 8 milliseconds before the destination is examined.
	sleepFor(8);
     // Only a destination whose block directly beneath is type 20 is handled; any other teleport
     // is left alone.
     if (event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()).getTypeId() != 20) { return; }
     // isWoolBridge also fills lastBlockKeys on its first call, which must happen before
     // findNextBlock reads the player's key.
     if (!isWoolBridge(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()), player)){
        // Off a bridge, the stored key is replaced by a fresh random one, so the block the player
        // last passed is no longer skipped as visited if they come back to it.
        lastBlockKeys[getPlayerIndex(player)] = plugin.randomKey(48);
     return; }
     // findNextBlock may itself schedule a rotated teleport at a corner, and it updates
     // lastBlockKeys, bridgeCounts and currentMode.
     Block targetBlock = findNextBlock(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()), player);
     // Adding 0.5 to x and z centres the player on the block; yaw and pitch are copied so the view
     // direction stays the same.
     Location targetLocation = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY(), targetBlock.getZ() + 0.5);
     targetLocation.setYaw(player.getLocation().getYaw());
		targetLocation.setPitch(player.getLocation().getPitch());
           // findNextBlock returns the block it was given when nothing ahead matches, so equal
           // keys mean there is nowhere to go and no teleport is scheduled.
           if (blockKey(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ())).equalsIgnoreCase(blockKey(targetBlock))){ return; }
     // A type 0 target block means the spot is free to stand in.
     if (targetLocation.getBlock().getTypeId() == 0) {
         // Every branch below sends the player to the centre of targetBlock; they differ only in
         // writing currentMode into previousModes, which happens just when the mode changed, e.g.
         // stored 2 and current 1 stores 1.
         if (currentMode != previousModes[getPlayerIndex(player)]) {
        	 if (currentMode == 1 && previousModes[getPlayerIndex(player)] == 2) {
                // Built from the same coordinates and rotation as targetLocation.
                Location trueTarget = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY(), targetBlock.getZ() + 0.5);
               trueTarget.setYaw(player.getLocation().getYaw());
           		trueTarget.setPitch(player.getLocation().getPitch());
        		previousModes[getPlayerIndex(player)] = currentMode;
        		 scheduleTeleport(player, trueTarget);
        		return;
            }
        	 scheduleTeleport(player, targetLocation);
        	 previousModes[getPlayerIndex(player)] = currentMode;
        	 return;
         }
         scheduleTeleport(player, targetLocation);
         return;
     }
     // If the spot is occupied, the spot two blocks higher is tried, and when that is not type 0
     // either, the event ends without a teleport.
     targetLocation = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY()+2, targetBlock.getZ() + 0.5);
     targetLocation.setYaw(player.getLocation().getYaw());
		targetLocation.setPitch(player.getLocation().getPitch());
     if (targetLocation.getBlock().getTypeId() == 0) {
         scheduleTeleport(player, targetLocation);
         return;
     }
     
     
 }

/**
 * Waits until the wall clock reaches the start time plus the timeout truncated to whole
 * milliseconds, e.g. 8.9 waits 8; interrupts are swallowed and the loop sleeps again for what
 * remains, so the call does not return early.
 */
public void sleepFor(float timeoutMillis) {
    long start = System.currentTimeMillis();
    long end = start + (long) timeoutMillis;
    long now;
    // Recomputing now on each pass means a wake-up after an interrupt sleeps only for the time
    // still left.
    while ((now = System.currentTimeMillis()) < end) {
         try {
              Thread.sleep(end - now);
         }
         catch (InterruptedException e) {
              // ignore exception
         }
    }
    return;
}

/**
 * Runs the same checks and target choice as onPlayerTeleport, but without the pause; because it
 * fires for each movement, a player moving along a road keeps being sent toward the next block.
 */
public void onPlayerMove(PlayerMoveEvent event) {
	Player player = event.getPlayer();
     if (event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()).getTypeId() != 20) { return; }
     // As in onPlayerTeleport, this check also performs the one-time key fill that findNextBlock
     // relies on.
     if (!isWoolBridge(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()), player)){
        lastBlockKeys[getPlayerIndex(player)] = plugin.randomKey(48);
     return; }
     Block targetBlock = findNextBlock(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ()), player);
     Location targetLocation = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY(), targetBlock.getZ() + 0.5);
     targetLocation.setYaw(player.getLocation().getYaw());
		targetLocation.setPitch(player.getLocation().getPitch());
           // Equal keys mean findNextBlock found nothing ahead and returned its argument.
           if (blockKey(event.getTo().getWorld().getBlockAt(event.getTo().getBlockX(), event.getTo().getBlockY() - 1 , event.getTo().getBlockZ())).equalsIgnoreCase(blockKey(targetBlock))){ return; }
     if (targetLocation.getBlock().getTypeId() == 0) {
         // Only a change of mode is recorded in previousModes; the destination is the centre of
         // targetBlock in each branch.
         if (currentMode != previousModes[getPlayerIndex(player)]) {
        	 if (currentMode == 1 && previousModes[getPlayerIndex(player)] == 2) {
                Location trueTarget = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY(), targetBlock.getZ() + 0.5);
               trueTarget.setYaw(player.getLocation().getYaw());
           		trueTarget.setPitch(player.getLocation().getPitch());
        		previousModes[getPlayerIndex(player)] = currentMode;
        		 scheduleTeleport(player, trueTarget);
        		return;
            }
        	 scheduleTeleport(player, targetLocation);
        	 previousModes[getPlayerIndex(player)] = currentMode;
        	 return;
         }
         scheduleTeleport(player, targetLocation);
         return;
     }
     // Falls back to two blocks above the target when the target spot itself is occupied.
     targetLocation = new Location(player.getWorld(), targetBlock.getX() + 0.5, targetBlock.getY()+2, targetBlock.getZ() + 0.5);
     targetLocation.setYaw(player.getLocation().getYaw());
		targetLocation.setPitch(player.getLocation().getPitch());
     if (targetLocation.getBlock().getTypeId() == 0) {
         scheduleTeleport(player, targetLocation);
         return;
     }
 }
	
/**
 * Counts the four horizontal neighbours of type 35 at the block's own level and returns true for
 * exactly two; e.g. type 35 at x+1 and x-1 gives 2 and true, while three or four give false.
 * Diagonals and blocks above or below are not examined.
 */
public boolean isWoolBridge(Block theBlock, Player player) {
	int count = 0;
	// Neighbours are read from the player's world rather than from the block's own world.
	World world = player.getWorld();
	int x = theBlock.getX();
	int y = theBlock.getY();
	int z = theBlock.getZ();
     if (world.getBlockAt(x, y, z + 1).getTypeId() == 35) { count++; }
     if (world.getBlockAt(x, y, z - 1).getTypeId() == 35) { count++; }
     if (world.getBlockAt(x + 1, y, z).getTypeId() == 35) { count++; }
     if (world.getBlockAt(x - 1, y, z).getTypeId() == 35) { count++; }
     // Sits here so the first bridge check by any player fills lastBlockKeys, whatever the check
     // returns.
     if (!keysInitialized) initKeys();
     if (count == 2) { return true; }
     return false;
 }

/**
 * Counts the four diagonal pairs, each made of a z neighbour and an x neighbour that are both type
 * 20, and returns true for exactly one. E.g. type 20 at z-1 and x+1 only gives one pair, a corner;
 * a straight run with z+1 and z-1 gives none; a T with z+1, x+1 and x-1 gives two, so false.
 */
public boolean hasSingleGlassNeighbor(Block theBlock, Player player) {
	int count = 0;
	World world = player.getWorld();
	int x = theBlock.getX();
	int y = theBlock.getY();
	int z = theBlock.getZ();
     if (world.getBlockAt(x, y, z + 1).getTypeId() == 20 && world.getBlockAt(x + 1, y, z).getTypeId() == 20) { 
    	 count++; 
     }
     if (world.getBlockAt(x, y, z + 1).getTypeId() == 20 && world.getBlockAt(x - 1, y, z).getTypeId() == 20) { count++; }
     if (world.getBlockAt(x, y, z - 1).getTypeId() == 20 && world.getBlockAt(x + 1, y, z).getTypeId() == 20) { count++; }
     if (world.getBlockAt(x, y, z - 1).getTypeId() == 20 && world.getBlockAt(x - 1, y, z).getTypeId() == 20) { count++; }
     // Same one-time key fill as in isWoolBridge.
     if (!keysInitialized) initKeys();
     if (count == 1) { return true; }
     return false;
 }

public void scheduleTeleport(Player player, Location target){
    Server server = plugin.getServer();
    BukkitScheduler scheduler = server.getScheduler();
         // The teleport itself is carried out by QuickStrasseEvent, which the Bukkit scheduler
         // runs as an asynchronous task with a delay of zero ticks.
         scheduler.scheduleAsyncDelayedTask(plugin, new QuickStrasseEvent(player, target),  0);
 }

// Looks for the next glass block along the road in the player's facing direction
public Block findNextBlock(Block theBlock, Player player) {
	
	// Chooses the next block from the block under the player and the facing direction, and returns
	// the block one above it, the space the player occupies. Candidates are tried in order:
	// straight ahead on the same level, a corner turn, then a step up or step down. It returns
	// theBlock when nothing matches. The local blockKey holds the player's stored key, and any
	// candidate equal to it is rejected.
	String blockKey = lastBlockKeys[getPlayerIndex(player)];
	int x;
	int y;
	int z;
     World world = player.getWorld();
     x = theBlock.getX();
     y = theBlock.getY();
     z = theBlock.getZ();
     // Normalises yaw into 0 to 359: e.g. -450 gives facing -1 and cardinal -450 + 360 = -90,
     // which becomes 360 - 90 = 270; 725.3 gives facing 2 and 725 - 720 = 5.
     int facing = (int)(player.getLocation().getYaw() / 360);
     int cardinal = (int) player.getLocation().getYaw();
     if (facing != 0){
     	cardinal = cardinal - (facing * 360);
     }
     if (cardinal < 0) {
     	cardinal = 360 - Math.abs(cardinal);
     }
     // Facing +z. Yaw values of exactly 45, 135, 225 or 315 fall in none of the four ranges, so
     // the method returns theBlock.
     if ((cardinal > 315 || cardinal < 45)){

    	 // A straight step: the block ahead on the same level is type 20 and is not the one
    	 // stored, so it becomes the stored key with mode 1.
    	 if (world.getBlockAt(x, y, z+1).getTypeId() == 20
         		&&
         		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y, z+1)))){
    		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z+1));
    		 currentMode = 1;
         	return world.getBlockAt(x, y+1, z+1);
    	 }
         // At a corner, the turn goes to whichever x neighbour is type 20, checking x+1 first.
         if (hasSingleGlassNeighbor(theBlock, player)){
        	 if (world.getBlockAt(x+1, y, z).getTypeId() == 20){
        		// The turn teleport uses the block's integer corner coordinates with yaw rotated
        		// by 90 degrees; the caller then schedules its own teleport to the centre of the
        		// block returned here.
        		Location turnLocation = new Location(player.getWorld(), x + 1, y + 1, z);
                turnLocation.setYaw(player.getLocation().getYaw() - 90);
                turnLocation.setPitch(player.getLocation().getPitch());
                scheduleTeleport(player, turnLocation);
            		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x+1, y, z));
            		 currentMode = 1;
                 		return world.getBlockAt(x+1, y+1, z);
        	}
        	 else if (world.getBlockAt(x-1, y, z).getTypeId() == 20){
        		Location turnLocation = new Location(player.getWorld(), x - 1, y + 1, z);
                turnLocation.setYaw(player.getLocation().getYaw() + 90);
                turnLocation.setPitch(player.getLocation().getPitch());
                scheduleTeleport(player, turnLocation);
            		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x-1, y, z));
            		 currentMode = 1;
                 		return world.getBlockAt(x-1, y+1, z);
        	}
         }
         else {

             // Step up: the block ahead and one level higher is type 20, unvisited, and has type
             // 35 on both x sides.
             if (world.getBlockAt(x, y+1, z+1).getTypeId() == 20
             		&&
             		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y+1, z+1)))
             		&&
             		world.getBlockAt(x+1, y+1, z+1).getTypeId() == 35
             		&&
             		world.getBlockAt(x-1, y+1, z+1).getTypeId() == 35){
            	 // The first match only counts; the second consecutive call that matches jumps, so
            	 // one bridge needs two events before the player is moved.
            	 bridgeCounts[getPlayerIndex(player)]++;
            	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
            		 bridgeCounts[getPlayerIndex(player)] = 0;
            		 // The stored key is the block two ahead and two up, and the block above it
            		 // (two ahead, three up) is returned, keeping the one-above rule.
            		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y+2, z+2));
            		 currentMode = 2;
                 	return world.getBlockAt(x, y+3, z+2);
            	 }
             }
             // Step down: the space ahead is type 0 and the block below it is type 20 with type 35
             // on both x sides; the jump lands two ahead, where the stored block is two down and
             // the returned one above it is one down.
             if (world.getBlockAt(x, y, z+1).getTypeId() == 0
             		&&
             		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y, z+1)))
             		&&
             		world.getBlockAt(x, y-1, z+1).getTypeId() == 20
             		&&
             		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y-1, z+1)))
             		&&
             		world.getBlockAt(x+1, y-1, z+1).getTypeId() == 35
             		&&
             		world.getBlockAt(x-1, y-1, z+1).getTypeId() == 35){
            	 bridgeCounts[getPlayerIndex(player)]++;
            	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
            		 bridgeCounts[getPlayerIndex(player)] = 0;
            		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y-2, z+2));
            		 currentMode = 3;
                 	return world.getBlockAt(x, y-1, z+2);
            	 }
             }
         }

     }
    // Facing -z mirrors the +z branch with z offsets negated; at a corner the yaw rotation signs
    // are swapped.
    if ((cardinal > 135 && cardinal < 225)){
	 if (world.getBlockAt(x, y, z-1).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y, z-1)))){
		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z-1));
		 currentMode = 1;
      	return world.getBlockAt(x, y+1, z-1);
	 }
      if (hasSingleGlassNeighbor(theBlock, player)){
     	 if (world.getBlockAt(x+1, y, z).getTypeId() == 20){
    		 	Location turnLocation = new Location(player.getWorld(), x + 1, y + 1, z);
    		 	turnLocation.setYaw(player.getLocation().getYaw() + 90);
            turnLocation.setPitch(player.getLocation().getPitch());
            scheduleTeleport(player, turnLocation);
        		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x+1, y, z));
        		 currentMode = 1;
             		return world.getBlockAt(x+1, y+1, z);
    	}
    	 else if (world.getBlockAt(x-1, y, z).getTypeId() == 20){
    		 	Location turnLocation = new Location(player.getWorld(), x - 1, y + 1, z);
    		 	turnLocation.setYaw(player.getLocation().getYaw() - 90);
            turnLocation.setPitch(player.getLocation().getPitch());
            scheduleTeleport(player, turnLocation);
        		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x-1, y, z));
        		 currentMode = 1;
             		return world.getBlockAt(x-1, y+1, z);
    	}
      }
      else {
	 // Step up toward -z, counted through bridgeCounts like the +z case.
	 if (world.getBlockAt(x, y+1, z-1).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y+1, z-1)))
      		&&
      		world.getBlockAt(x+1, y+1, z-1).getTypeId() == 35
      		&&
      		world.getBlockAt(x-1, y+1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y+2, z-2));
     		 currentMode = 2;
          	return world.getBlockAt(x, y+3, z-2);
     	 }
	 }
	 // Step down toward -z.
	 if (world.getBlockAt(x, y, z-1).getTypeId() == 0
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y, z-1)))
      		&&
      		world.getBlockAt(x, y-1, z-1).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x, y-1, z-1)))
      		&&
      		world.getBlockAt(x+1, y-1, z-1).getTypeId() == 35
      		&&
      		world.getBlockAt(x-1, y-1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y-2, z-2));
     		 currentMode = 3;
          	return world.getBlockAt(x, y-1, z-2);
     	 }
	 }
      }

 }
    // Facing +x; straight steps move along x, and corner turns look at the z neighbours instead.
    if ((cardinal > 225 && cardinal < 315)){
	 if (world.getBlockAt(x+1, y, z).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x+1, y, z)))){
		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x+1, y, z));
		 currentMode = 1;
      	return world.getBlockAt(x+1, y+1, z);
	 }
      // Turning toward z+1 adds 90 to yaw and toward z-1 subtracts 90; z+1 is checked first.
      if (hasSingleGlassNeighbor(theBlock, player)){
     	 if (world.getBlockAt(x, y, z+1).getTypeId() == 20){
    		 	Location turnLocation = new Location(player.getWorld(), x, y + 1, z + 1);
    		 	turnLocation.setYaw(player.getLocation().getYaw() + 90);
            turnLocation.setPitch(player.getLocation().getPitch());
            scheduleTeleport(player, turnLocation);
        		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z+1));
        		 currentMode = 1;
             		return world.getBlockAt(x, y+1, z+1);
    	}
    	 else if (world.getBlockAt(x, y, z-1).getTypeId() == 20){
    		 	Location turnLocation = new Location(player.getWorld(), x, y + 1, z - 1);
    		 	turnLocation.setYaw(player.getLocation().getYaw() - 90);
            turnLocation.setPitch(player.getLocation().getPitch());
            scheduleTeleport(player, turnLocation);
        		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z-1));
        		 currentMode = 1;
             		return world.getBlockAt(x, y+1, z-1);
    	}
      }
      else {
	 // Step up toward +x, with type 35 required on both z sides.
	 if (world.getBlockAt(x+1, y+1, z).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x+1, y+1, z)))
      		&&
      		world.getBlockAt(x+1, y+1, z+1).getTypeId() == 35
      		&&
      		world.getBlockAt(x+1, y+1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x+2, y+2, z));
     		 currentMode = 2;
          	return world.getBlockAt(x+2, y+3, z);
     	 }
	 }
	 // Step down toward +x; the stored key is two ahead and two down, and the returned block sits
	 // one above it.
	 if (world.getBlockAt(x+1, y, z).getTypeId() == 0
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x+1, y, z)))
      		&&
      		world.getBlockAt(x+1, y-1, z).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x+1, y-1, z)))
      		&&
      		world.getBlockAt(x+1, y-1, z+1).getTypeId() == 35
      		&&
      		world.getBlockAt(x+1, y-1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x+2, y-2, z));
     		 currentMode = 3;
          	return world.getBlockAt(x+2, y-1, z);
     	 }
	 }
      }

 }
    // Facing -x mirrors the +x branch with x offsets negated and the corner yaw signs swapped.
    if ((cardinal > 45 && cardinal < 135)){
   	 if (world.getBlockAt(x-1, y, z).getTypeId() == 20
         		&&
         		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x-1, y, z)))){
   		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x-1, y, z));
   		 currentMode = 1;
         	return world.getBlockAt(x-1, y+1, z);
    	 }
         if (hasSingleGlassNeighbor(theBlock, player)){
        	 if (world.getBlockAt(x, y, z+1).getTypeId() == 20){
       		 Location turnLocation = new Location(player.getWorld(), x, y + 1, z + 1);
           turnLocation.setYaw(player.getLocation().getYaw() - 90);
           turnLocation.setPitch(player.getLocation().getPitch());
           scheduleTeleport(player, turnLocation);
           		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z+1));
           		 currentMode = 1;
                		return world.getBlockAt(x, y+1, z+1);
        	}
        	 else if (world.getBlockAt(x, y, z-1).getTypeId() == 20){
       		 	Location turnLocation = new Location(player.getWorld(), x, y + 1, z - 1);
           turnLocation.setYaw(player.getLocation().getYaw() + 90);
           turnLocation.setPitch(player.getLocation().getPitch());
           scheduleTeleport(player, turnLocation);
           		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x, y, z-1));
           		 currentMode = 1;
                		return world.getBlockAt(x, y+1, z-1);
        	}
         }
         else {
	 // Step up toward -x, with the same two-match rule through bridgeCounts.
	 if (world.getBlockAt(x-1, y+1, z).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x-1, y+1, z)))
      		&&
      		world.getBlockAt(x-1, y+1, z+1).getTypeId() == 35
      		&&
      		world.getBlockAt(x-1, y+1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x-2, y+2, z));
     		 currentMode = 2;
          	return world.getBlockAt(x-2, y+3, z);
     	 }
	 }
	 // Step down toward -x.
	 if (world.getBlockAt(x-1, y, z).getTypeId() == 0
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x-1, y, z)))
      		&&
      		world.getBlockAt(x-1, y-1, z).getTypeId() == 20
      		&&
      		!blockKey.equalsIgnoreCase(blockKey(world.getBlockAt(x-1, y-1, z)))
      		&&
      		world.getBlockAt(x-1, y-1, z+1).getTypeId() == 35
      		&&
      		world.getBlockAt(x-1, y-1, z-1).getTypeId() == 35){
     	 bridgeCounts[getPlayerIndex(player)]++;
     	 if (bridgeCounts[getPlayerIndex(player)] >= 2){
     		 bridgeCounts[getPlayerIndex(player)] = 0;
     		 lastBlockKeys[getPlayerIndex(player)] = blockKey(world.getBlockAt(x-2, y-2, z));
     		 currentMode = 3;
          	return world.getBlockAt(x-2, y-1, z);
     	 }
	 }
         }

     }
     // Returning the input block is the no-move signal: the handlers see equal keys and schedule
     // nothing.
     return theBlock;

 }

public int getPlayerIndex(Player player){
	// The index addresses the 201-slot arrays, so it has to lie between 0 and 200.
	return plugin.findPlayerIndex(player.getName());
}

public String blockKey(Block theBlock){
	// Joins the decimal x, y and z with no separator, e.g. (1, 23, -4) gives "123-4".
	return new StringBuilder(Integer.toString(theBlock.getX())).append(Integer.toString(theBlock.getY())).append(Integer.toString(theBlock.getZ())).toString();
}

/**
 * Gives all 201 slots a random 48-character key, so each player starts with a key that no earlier
 * block has set.
 */
public void initKeys(){
     for (int x = 0; x <= 200; x++){
         lastBlockKeys[x] = plugin.randomKey(48);
     }
     keysInitialized = true;
}
}
