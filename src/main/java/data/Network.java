/*
 * Holds received and sent network totals as longs, with a copy constructor taking both from
 * another instance.
 */
package data;

public class Network {
    public long received, sent;
    
    public Network(long received, long sent){
        this.received = received;
        this.sent = sent;
    }
    
    public Network(Network network){
        this(network.received, network.sent);
    }
}
