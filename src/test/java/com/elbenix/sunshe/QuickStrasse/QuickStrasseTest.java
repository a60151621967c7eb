/*
 * Plays the plug-in through StandInServer's script commands and checks the lines the server
 * prints. Each test gets a fresh server and the road from buildRoad, then enables the plug-in and
 * feeds it joins, moves and fills. Because command runs every waiting tick after its line, one
 * move line plays out a whole ride, and its last printed line shows where the ride stopped.
 */
package com.elbenix.sunshe.QuickStrasse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/** Each test runs the plug-in as the stand-in server starts it: plugin.yml, onEnable, then events. */
public class QuickStrasseTest {

	ByteArrayOutputStream output = new ByteArrayOutputStream();
	StandInServer server = new StandInServer(new PrintStream(output, true));

	/**
	 * The second fill overwrites the middle column of the first, leaving wool only at x=-1 and
	 * x=1.
	 */
	@Before
	public void buildRoad() {
		// A road along +z from z=0 to z=4 at x=0, y=64, with wool on both sides.
		run("fill -1 64 0 1 64 4 35", "fill 0 64 0 0 64 4 20");
	}

	void run(String... lines) {
		for (String line : lines) {
			server.command(line);
		}
	}

	String lastLine() {
		String[] lines = output.toString().trim().split("\n");
		// The last trim drops the \r that println leaves where the line separator is \r\n.
		return lines[lines.length - 1].trim();
	}

	// The player joins standing at the place and walks onto it.
	String walk(String name, String place, String yaw) {
		run("join " + name + " " + place + " " + yaw, "move " + name + " " + place + " " + yaw);
		return lastLine();
	}

	@Test
	public void enablesThePluginThatPluginYmlNames() throws Exception {
		assertTrue(server.enable() instanceof QuickStrasse);
		assertEquals("enabled QuickStrasse 1.0", lastLine());
	}

	@Test
	public void joinGivesASlotAndQuitFreesIt() throws Exception {
		QuickStrasse plugin = (QuickStrasse) server.enable();
		// Trace: anna takes slot 0 and bob slot 1; anna's quit frees slot 0, and carl gets it as
		// the first free slot.
		run("join anna 5 65 5 0", "join bob 5 65 5 0", "quit anna", "join carl 5 65 5 0");
		assertEquals(1, plugin.findPlayerIndex("bob"));
		assertEquals(0, plugin.findPlayerIndex("carl"));
	}

	@Test
	public void aPlayerOnlineBeforeTheEnableRidesToo() throws Exception {
		run("join anna 0.5 65 0.5 0");
		server.enable();
		run("move anna 0.5 65 0.5 0");
		assertEquals("anna at 0.5 65.0 4.5 facing 0.0", lastLine());
	}

	@Test
	public void ridesAStraightRoadBlockAfterBlock() throws Exception {
		server.enable();
		assertEquals("anna at 0.5 65.0 4.5 facing 0.0", walk("anna", "0.5 65 0.5", "0"));
		assertTrue(output.toString().contains("anna teleported to 0.5 65.0 1.5 facing 0.0\n"
				+ "anna teleported to 0.5 65.0 2.5 facing 0.0\n"
				+ "anna teleported to 0.5 65.0 3.5 facing 0.0\n"
				+ "anna teleported to 0.5 65.0 4.5 facing 0.0\n"));
	}

	@Test
	public void ridesInEachDirectionFaced() throws Exception {
		server.enable();
		run("fill 10 64 9 14 64 11 35", "fill 10 64 10 14 64 10 20");
		assertEquals("anna at 0.5 65.0 0.5 facing 180.0", walk("anna", "0.5 65 4.5", "180"));
		// A yaw of -450 is -90 past one full turn and is expected to ride +x, while 90 rides -x
		// and 180 rides -z.
		assertEquals("bob at 14.5 65.0 10.5 facing -450.0", walk("bob", "10.5 65 10.5", "-450"));
		assertEquals("carl at 10.5 65.0 10.5 facing 90.0", walk("carl", "14.5 65 10.5", "90"));
	}

	@Test
	public void oneRideHoweverManyMovesArriveBeforeIt() throws Exception {
		server.enable();
		run("join anna 0.5 65 0.5 0");
		// These calls bypass command, so no tick runs between the two moves, and just one
		// four-block ride must follow runTicks.
		server.move("anna", server.location("0.5", "65", "0.5", "0"));
		server.move("anna", server.location("0.5", "65", "0.6", "0"));
		server.runTicks();
		assertEquals(4, output.toString().split("teleported").length - 1);
	}

	@Test
	public void turnsAtACornerAndRidesOn() throws Exception {
		server.enable();
		// The road turns at z=5 onto a leg along +x.
		run("fill -1 64 5 1 64 6 35", "fill 1 64 4 5 64 6 35", "fill 0 64 5 5 64 5 20");
		// The first ride turns onto the +x leg, taking yaw -90, and stops at x=2.5; the next move
		// carries on to x=5.5.
		assertEquals("anna at 2.5 65.0 5.5 facing -90.0", walk("anna", "0.5 65 0.5", "0"));
		run("move anna 2.5 65 5.5 -90");
		assertEquals("anna at 5.5 65.0 5.5 facing -90.0", lastLine());
	}

	@Test
	public void climbsAndDropsTwoStepsOnEverySecondMatch() throws Exception {
		server.enable();
		run("fill -1 65 5 1 65 5 35", "fill 0 65 5 0 65 5 20", "fill -1 66 6 1 66 6 35", "fill 0 66 6 0 66 6 20");
		assertEquals("anna at 0.5 65.0 4.5 facing 0.0", walk("anna", "0.5 65 0.5", "0"));
		run("move anna 0.5 65 4.5 0");
		assertEquals("anna at 0.5 67.0 6.5 facing 0.0", lastLine());

		run("fill 9 64 -1 11 64 -1 35", "fill 10 64 -1 10 64 -1 20",
				"fill 9 63 0 11 63 0 35", "fill 10 63 0 10 63 0 20", "fill 9 62 1 11 62 1 35", "fill 10 62 1 10 62 1 20");
		assertEquals("bob at 10.5 65.0 -0.5 facing 0.0", walk("bob", "10.5 65 -0.5", "0"));
		run("move bob 10.5 65 -0.5 0");
		assertEquals("bob at 10.5 63.0 1.5 facing 0.0", lastLine());
	}

	@Test
	public void landsTwoUpWhereTheSpotIsTakenAndNotWhereBothAre() throws Exception {
		server.enable();
		// A type-1 block ahead at foot height lifts anna two up to y=67; once y=67 is filled too,
		// bob is expected not to move.
		run("fill 0 65 1 0 65 1 1");
		assertEquals("anna at 0.5 67.0 1.5 facing 0.0", walk("anna", "0.5 65 0.5", "0"));
		run("fill 0 67 1 0 67 1 1");
		assertEquals("bob at 0.5 65.0 0.5 facing 0.0", walk("bob", "0.5 65 0.5", "0"));
	}

	@Test
	public void staysPutOffTheRoadAndFacingADiagonal() throws Exception {
		server.enable();
		assertEquals("anna at 0.5 65.0 0.5 facing 45.0", walk("anna", "0.5 65 0.5", "45"));
		// Type 0 wipes the wool at x=1, so the road has one side only, and bob is expected not to
		// ride.
		run("fill 1 64 0 1 64 4 0");
		assertEquals("bob at 0.5 65.0 0.5 facing 0.0", walk("bob", "0.5 65 0.5", "0"));
		assertFalse(output.toString().contains("teleported"));
	}

	@Test
	public void randomKeysNeverEqualABlockKey() throws Exception {
		String key = ((QuickStrasse) server.enable()).randomKey(48);
		assertEquals(48, key.length());
		// 48 letters from randomKey never match the block-key pattern of digits and minus signs.
		assertFalse(key.matches("[-0-9]*"));
	}
}
