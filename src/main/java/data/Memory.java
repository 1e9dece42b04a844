/*
 * Holds one memory sample: five kB figures set by the constructor, plus buffer figures in MB that
 * appendBuffers fills in afterwards and that stay zero until it is called.
 */
package data;

public class Memory {
    public long memory_free, memory_used, memory_buffer, memory_cache, memory_commit;
    public long buffers_free, buffers_used;
    
    // kB from sar -r: kbmemfree, kbmemused, kbbuffers, kbcached, kbcommit.
    public Memory(long memory_free, long memory_used, long memory_buffer, long memory_cache, long memory_commit){
        this.memory_free = memory_free;
        this.memory_used = memory_used;
        this.memory_buffer = memory_buffer;
        this.memory_cache = memory_cache;
        this.memory_commit = memory_commit;
    }
    
    public Memory(Memory memory){
        this(memory.memory_free, memory.memory_used, memory.memory_buffer, memory.memory_cache, memory.memory_commit);
        // The five-value constructor leaves the buffer fields at zero, so the copy sets them
        // separately to carry them over.
        appendBuffers(memory.buffers_free, memory.buffers_used);
    }
    
    // MB from the -/+ buffers/cache: line of free -m.
    public void appendBuffers(long buffers_free, long buffers_used){
        this.buffers_free = buffers_free;
        this.buffers_used = buffers_used;
    }
}
