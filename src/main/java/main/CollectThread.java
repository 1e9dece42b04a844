/*
 * Runs as a background loop that gathers system statistics into the shared parent.server. Each
 * cycle starts a shell pipeline of system tools, polls Apache's status page, sleeps for
 * parent.interval seconds, then reads the whole shell output and parses it. parseStatistics calls
 * clearDrives first, so the previous readings become baselines before new values are written.
 */
package main;

import data.CPU;
import data.Drive;
import data.Memory;
import data.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectThread extends Thread{
    /**
     * parent supplies the interval in seconds and the server object that this thread writes.
     */
    StartListener parent;
    
    /**
     * Block is the output section being parsed. Parsing starts at IOSTAT because no marker check
     * matches the first section's marker.
     */
    enum Block{IOSTAT, MEM, CPU, NETWORK, LOAD, PS}
    
    public CollectThread(StartListener parent){
        // As a daemon, this thread does not keep the JVM running.
        this.setDaemon(true);
        this.parent = parent;
    }
    
    @Override
    public void run() {
        // The bracketed echo markers divide the output into sections for parseStatistics. The
        // markers must match the prefixes it checks. The quotes in apa''che keep this shell's own
        // line, which ps also lists, from matching; grep's own line still matches.
        String[] commands = new String[]{"/bin/sh", "-c", "echo [IO] && iostat -k && echo [MEM] && sar -r 1 1 && free -m && echo [CPU] && sar -u 1 10 && echo [NETWORK] && ifconfig | grep bytes && echo [LOAD] && uptime && echo [PS] && ps -fA | wc -l && ps -fA | grep apa''che | wc -l"};
        Runtime run = Runtime.getRuntime();
        while(true){
            try {
                Process pr = run.exec(commands);
                BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                getApacheInformation();
                sleep(parent.interval * 1000);
                String line, output = "";
                while((line = input.readLine()) != null)
                    output += line + "\n";
                // waitFor returns the exit code, and parsing happens only for codes of 0 or above.
                // Any exception is printed and the loop starts the next cycle.
                if(pr.waitFor() >= 0)
                    parseStatistics(output);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }
    
    /**
     * Reads the machine-readable status page line by line. "Total Accesses: 1234" splits into
     * three parts with the total in the third, and "BusyWorkers: 3" splits into two parts with the
     * count in the second. Reading stops at the Idle line.
     */
    public void getApacheInformation(){
        // old takes the last total before reading, so a read that finds no new total gives rate 0.
        parent.server.apache_rps_old = parent.server.apache_rps_total;
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("http://127.0.0.1/server-status?auto").openStream()))){
            String line;
            String[] split;
            while((line = reader.readLine()) != null){
                split = line.trim().split(" ");
                if(split.length > 2 && split[1].startsWith("Access")){
                    parent.server.apache_rps_total = Integer.parseInt(split[2]);
                    // On the first successful read, old is set to the total so the first rate is 0
                    // rather than the whole count.
                    if(parent.server.apache_rps_old == 0)
                        parent.server.apache_rps_old = parent.server.apache_rps_total;
                }if(split[0].startsWith("Busy"))
                    parent.server.apache_active = Integer.parseInt(split[1]);
                if(split[0].startsWith("Idle")){
                    parent.server.apache_idle = Integer.parseInt(split[1]);
                    break;
                }
            }
        }catch(IOException | NumberFormatException e){}
    }
    
    void parseStatistics(String output){
        parent.server.clearDrives();
        Block type = Block.IOSTAT;
        boolean network = false;
        int ps = -1;
        // Each line is normalized by removeExtraSpaces before splitting, so columns are separated
        // by single spaces.
        String lines[] = output.split("\n");
        for(int i = 0; i < lines.length; ++i){
            String line = removeExtraSpaces(lines[i]);
            String[] col = line.split(" ");
            if(line.startsWith("[MEM"))
                type = Block.MEM;
            else if(line.startsWith("[CPU"))
                type = Block.CPU;
            else if(line.startsWith("[NETWORK"))
                type = Block.NETWORK;
            else if(line.startsWith("[LOAD"))
                type = Block.LOAD;
            else if(line.startsWith("[PS"))
                type = Block.PS;
            else if(type == Block.IOSTAT){
               // Device rows starting with sd or xvd supply their name and the fifth and sixth
               // columns as the read and written totals.
               if(line.startsWith("sd") || line.startsWith("xvd"))
                   parent.server.drive.add(new Drive(col[0], Long.parseLong(col[4]), Long.parseLong(col[5])));
            }
            else if(type == Block.MEM){
                // The "Average" line from sar -r fills memory, and the "-/+" line from free adds
                // the buffer figures to that object, so the Average line must come first.
                if(line.startsWith("Ave"))
                    parent.server.memory = new Memory(Long.parseLong(col[1]), Long.parseLong(col[2]), Long.parseLong(col[4]), Long.parseLong(col[5]), Long.parseLong(col[6]));
                else if(line.startsWith("-/+"))
                    parent.server.memory.appendBuffers(Long.parseLong(col[3]), Long.parseLong(col[2]));
            }
            else if(type == Block.CPU){
                if(line.startsWith("Ave"))
                    parent.server.cpu = new CPU(Float.parseFloat(col[2]), Float.parseFloat(col[3]), Float.parseFloat(col[4]), Float.parseFloat(col[5]), Float.parseFloat(col[6]), Float.parseFloat(col[7]));
            }
            else if(type == Block.NETWORK){
                // Only the first RX line, meaning the first interface listed, is used. An indented
                // line keeps one leading space, so "        RX packets 10 bytes 500" splits into
                // "", RX, packets, 10, bytes, 500 and col[5] is 500.
                if(line.contains("RX") && !network){
                    network = true;
                    String[] parts = line.split(":");
                    // parts[1] and parts[2] are the text after the first and second colons, and
                    // each leading number is taken as received and sent bytes. The current layout,
                    // " RX packets N bytes N (...)", has no colons and prints TX on the next line.
                    if(parts.length < 3)
                        parent.server.network = new Network(Long.parseLong(col[5]), Long.parseLong(removeExtraSpaces(lines[i + 1]).split(" ")[5]));
                    else
                        parent.server.network = new Network(Long.parseLong(parts[1].split(" ")[0]), Long.parseLong(parts[2].split(" ")[0]));                  
                }
            }
            else if(type == Block.LOAD){
                // uptime ends with "load average: 0.10, 0.20, 0.30". The text after the last ": "
                // is split on ", ". Lines without numbers there are skipped by the catch.
                try {
                    String[] parts = line.split(": ");
                    String[] numbers = parts[parts.length - 1].split(", ");
                    parent.server.load_1 = Double.parseDouble(numbers[0]);
                    parent.server.load_5 = Double.parseDouble(numbers[1]);
                    parent.server.load_15 = Double.parseDouble(numbers[2]);
                }catch(NumberFormatException e){}
            }
            else if(type == Block.PS){
                try {
                    // The first number in this section is the total process count and the second
                    // is the Apache count. Subtracting 1 drops the line of grep itself.
                    if(ps == -1)
                        ps = Integer.parseInt(line);
                    else{
                        int ps_apache = Integer.parseInt(line) - 1;
                        parent.server.ps = ps;
                        parent.server.ps_apache = ps_apache;
                    } 
                }catch(NumberFormatException e){}                
            }
        }
        // This is the only place that sets read, resetting it after every parse.
        parent.server.read = false;
    }
    
    /**
     * Collapses every run of whitespace to one space, so leading indentation becomes a single
     * leading space rather than being removed.
     */
    String removeExtraSpaces(String text){
        Pattern pattern = Pattern.compile("\\s+");
        Matcher matcher = pattern.matcher(text);
        matcher.find();
        return matcher.replaceAll(" ");
    }
}
