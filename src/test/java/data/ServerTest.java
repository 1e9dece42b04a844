/*
 * Checks that repeated clearDrives calls cap each history list at history_len and move the current
 * drives into prev_drive.
 */
package data;

import org.junit.Test;

import static org.junit.Assert.*;

public class ServerTest {
    @Test
    public void clearDrivesKeepsHistoryAndMovesDrives(){
        Server server = new Server();
        // With a cap of 2, three rounds must drop one entry from each history.
        server.history_len = 2;
        for(int i = 0; i < 3; ++i){
            server.drive.add(new Drive("sda", i, 0));
            server.drive.add(new Drive("sdb", i, 0));
            server.clearDrives();
        }
        assertEquals(2, server.cpu_history.size());
        assertEquals(2, server.memory_history.size());
        assertEquals(2, server.network_history.size());
        assertEquals(2, server.rps_history.size());
        assertTrue(server.drive.isEmpty());
        assertEquals(2, server.prev_drive.size());
        assertEquals("sda", server.prev_drive.get(0).drive);
        assertEquals("sdb", server.prev_drive.get(1).drive);
        // The last round ran with i = 2, so prev_drive holds that round's values.
        assertEquals(2, server.prev_drive.get(1).blocks_read);
    }
}
