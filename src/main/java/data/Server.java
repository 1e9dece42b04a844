/*
 * Holds the latest machine statistics that the collector writes, plus earlier drive and network
 * readings used as baselines for per-second rates. clearDrives is meant to run before each new
 * parse. It pushes the current values into bounded histories, measures the seconds since its last
 * call into diff_time, and moves every drive entry into prev_drive so the parse can refill drive.
 * getInformation then renders a text report whose rates are current minus previous, divided by
 * diff_time.
 */
package data;

import java.util.ArrayList;

public class Server {
    /**
     * These zero-valued defaults stand until a parse replaces cpu, memory and network with new
     * objects.
     */
    public CPU cpu = new CPU(0, 0, 0, 0, 0, 0);
    public Memory memory = new Memory(0, 0, 0, 0, 0);
    public ArrayList<Drive> drive = new ArrayList<Drive>();
    /**
     * prev_drive and prev_network are the baselines that getInformation subtracts from the current
     * readings.
     */
    public ArrayList<Drive> prev_drive = new ArrayList<Drive>();
    public Network network = new Network(0, 0);
    public Network prev_network = new Network(0, 0);
    
    /**
     * parseStatistics sets this to false after every parse, and the report prints it as VISITED.
     */
    public boolean read = false;
    /**
     * clearDrives trims the oldest entries once cpu_history grows beyond this many.
     */
    public int history_len = 327;
    public ArrayList<CPU> cpu_history = new ArrayList<CPU>();
    public ArrayList<Memory> memory_history = new ArrayList<Memory>();
    public ArrayList<Network> network_history = new ArrayList<Network>();
    public ArrayList<double[]> rps_history = new ArrayList<double[]>();//active | idle | ps_apache | rps | time
    public double load_1 = 0.0;
    public double load_5 = 0.0;
    public double load_15 = 0.0;
    public int ps = 0;
    public int ps_apache = 0;
    /**
     * This is the timestamp in milliseconds of the last clearDrives call. diff_time starts at 1 so
     * rates divide by a nonzero value before a real interval has been measured.
     */
    public long time = System.currentTimeMillis();
    public double diff_time = 1d;
    
    public int apache_active = 0;
    public int apache_idle = 0;
    public int apache_rps_total = 0;
    /**
     * This holds the Apache access total from the previous poll, so total minus old is the number
     * of requests in the interval.
     */
    public int apache_rps_old = 0;
    
    public Server(){}
    
    /**
     * Only references are copied, so drive and the cpu, memory and network objects are shared with
     * current. Histories, baselines, time, diff_time and read keep their defaults.
     */
    public Server(Server current){
        this.cpu = current.cpu;
        this.memory = current.memory;
        this.drive = current.drive;
        this.network = current.network;
        this.load_1 = current.load_1;
        this.load_5 = current.load_5;
        this.load_15 = current.load_15;
        this.ps = current.ps;
        this.ps_apache = current.ps_apache;
        this.apache_active = current.apache_active;
        this.apache_idle = current.apache_idle;
        this.apache_rps_total = current.apache_rps_total;
        this.apache_rps_old = current.apache_rps_old;
    }
    
    public String getInformation(){
        String drive_lines = "";
        double read = 0, written = 0;
        for(int i = 0; i < drive.size(); ++i){
            read = 0; written = 0;
            // A drive gets a rate only when prev_drive has an entry at the same index with the
            // same name; otherwise the rate is 0. For example, 1000 blocks read now, 800 before
            // and a diff_time of 2 gives 100.00/s.
            if(prev_drive.size() > i && prev_drive.get(i).drive.equals(drive.get(i).drive)){
                read = (drive.get(i).blocks_read - prev_drive.get(i).blocks_read) / diff_time;
                written = (drive.get(i).blocks_written - prev_drive.get(i).blocks_written) / diff_time;
            }
            drive_lines += String.format("HD: %s %d %d %.2f/s %.2f/s\n", drive.get(i).drive, drive.get(i).blocks_read, drive.get(i).blocks_written, read, written);
        }
        double network_sent = 0, network_received = 0;
        // The network rates stay 0 until a baseline with received above 0 exists, as on the first
        // report.
        if(this.prev_network.received > 0){
            network_sent = (this.network.sent - this.prev_network.sent) / diff_time;
            network_received = (this.network.received - this.prev_network.received) / diff_time;
        }
        return 
                String.format("CPU: %.2f %.2f %.2f %.2f %.2f %.2f\n", cpu.idle, cpu.iowait, cpu.nice, cpu.steal, cpu.system, cpu.user) +
                String.format("MEM: %d %d %d %d %d %d %d\n", memory.buffers_free, memory.buffers_used, memory.memory_buffer, memory.memory_cache, memory.memory_commit, memory.memory_free, memory.memory_used)+
                drive_lines +
                String.format("NET: %d %d %1.3f %1.3f %1.3fKB/s %1.3fKB/s %1.3fMB/s %1.3fMB/s\n", network.received, network.sent, network.received/1000.0/1000.0, network.sent/1000.0/1000.0, network_received/1000, network_sent/1000, network_received/1000/1000, network_sent/1000/1000) +
                String.format("LOAD: %.2f %.2f %.2f\n", load_1, load_5, load_15) +
                String.format("PS: %d\n", ps) +
                String.format("APACHE: %d\n", ps_apache) +
                String.format("SERVER: %.3f %d %d %d %d\n", (this.apache_rps_total-this.apache_rps_old)/diff_time, this.apache_active, this.apache_idle, this.apache_rps_total, this.apache_rps_old) +
                "VISITED: " + this.read + "\n" +
                "LAST: " + time + "\n" +
                String.format("DIFF: %.3f sec\n", this.diff_time);
    }
    
    public void clearDrives(){
        //добавляем в историю и удаляем старые записи
        cpu_history.add(new CPU(cpu));
        memory_history.add(new Memory(memory));
        network_history.add(new Network(network));
        // The divisor here is floored at one second, unlike in getInformation. For example, 30
        // requests over 0.5 s is stored as 30, not 60.
        rps_history.add(new double[]{this.apache_active, this.apache_idle, this.ps_apache, (this.apache_rps_total-this.apache_rps_old) / (diff_time > 1d ? diff_time : 1d), System.currentTimeMillis()});
        // All four lists get one entry per call, so trimming by cpu_history's size keeps them the
        // same length and index-aligned.
        while(cpu_history.size() > this.history_len){
            cpu_history.remove(0);
            memory_history.remove(0);
            network_history.remove(0);
            rps_history.remove(0);
        }
        // diff_time must be computed before time is reset, or the interval would always be about
        // zero.
        diff_time = (System.currentTimeMillis() - time) / 1000d;
        time = System.currentTimeMillis();
                
        //записываем сетевое и дисковое в предыдущие
        prev_network = new Network(network.received, network.sent);
        // This removes the first element l times, which empties prev_drive.
        for(int i = 0, l = prev_drive.size(); i < l; ++i)
            prev_drive.remove(0);
        
        try{
            // Each drive moves to prev_drive in order, leaving drive empty so the next parse
            // appends fresh entries at the same indices that getInformation matches.
            for(int i = 0, l = drive.size(); i < l; ++i)
                prev_drive.add(drive.remove(0));
        }catch(ArrayIndexOutOfBoundsException e){}    
    }
}
