package data;

public class CPU {
    public float user, nice, system, iowait, steal, idle;
    
    // The order is that of the sar -u Average: columns 2 to 7.
    public CPU(float user, float nice, float system, float iowait, float steal, float idle){
        this.user = user;
        this.nice = nice;
        this.system = system;
        this.iowait = iowait;
        this.steal = steal;
        this.idle = idle;
    }
    
    /**
     * Copies all six fields into a new object, so later changes to the source leave this copy
     * unchanged.
     */
    public CPU(CPU cpu){
        this(cpu.user, cpu.nice, cpu.system, cpu.iowait, cpu.steal, cpu.idle);
    }
}
