package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.util.ApplicationUtils;

import org.junit.Test;

public class ServerLicenceTest
{
	@Test
	public void licenceStepRefusesEveryKeyAndTheServerDoesNotStart()
	{
		// no licence is loaded
		assertFalse(ApplicationUtils.isGood());
		// a key of the length the prompt takes is refused
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-4567"));

		// the start asks for a key (its settings' names are hidden, so it stops before the prompt) and goes no further
		Server server = Server.getInstance();
		server.start();
		assertFalse(server.isRunning());
	}
}
