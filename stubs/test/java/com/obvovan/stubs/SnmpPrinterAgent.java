/*
 * Stand-in for a network printer (a device, not rebuilt): a small SNMPv1 agent on a given address
 * and port that answers GET requests from a table of OID to text given to it, and noSuchName to
 * any other OID.
 */
package com.obvovan.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpPrinterAgent implements CommandResponder, Closeable {
    private final Map<String, String> table;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    /** Port 0 takes a free port: see getPort(). */
    public SnmpPrinterAgent(String address, int port, Map<String, String> table) throws IOException {
        this.table = table;
        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(address), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // Any request but a GET is dropped with no reply, whereas an SNMPv1 agent also answers
        // GETNEXT and SET, so such a request only times out here.
        if (request == null || request.getType() != PDU.GET) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < request.size(); i++) {
            String value = table.get(request.get(i).getOid().toDottedString());
            if (value == null) {
                response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
            response.set(i, new VariableBinding(request.get(i).getOid(), new OctetString(value)));
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            throw new IllegalStateException(e);
        }
        event.setProcessed(true);
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
