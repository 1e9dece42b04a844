/*
 * Holds one device's name with its cumulative blocks-read and blocks-written totals as two longs.
 */
package data;

public class Drive {
    public String drive;
    public long blocks_read, blocks_written;
    
    public Drive(String drive, long blocks_read, long blocks_written){
        this.drive = drive;
        this.blocks_read = blocks_read;
        this.blocks_written = blocks_written;
    }
}
