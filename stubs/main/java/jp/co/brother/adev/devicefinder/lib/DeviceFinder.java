/*
 * Stand-in for the printer maker's device-finder library, which no registry serves. Written from
 * its callers in PrinterSearcherModuleNetwork only, it does real SNMPv1 (community "public") over
 * org.snmp4j. Settings (system properties):
 *   devicefinder.addresses          discovery addresses, comma-separated (default 255.255.255.255)
 *   devicefinder.port               SNMP port (default 161)
 *   devicefinder.replyWindowMillis  how long discovery gathers replies and a GET waits (default 1000)
 * The tethering flag changes nothing here.
 */
package jp.co.brother.adev.devicefinder.lib;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class DeviceFinder {
    /** The model OID that the search reads first: any device answering it is reported. */
    private static final String DISCOVERY_OID = "1.3.6.1.2.1.25.3.2.1.3.1";

    /**
     * Sends one GET to each discovery address and gathers the repliers for the reply window.
     */
    public Vector<DevSet> discoverDevice(boolean tethering) {
        Vector<DevSet> devSets = new Vector<DevSet>();
        ResponseListener listener = new ResponseListener() {
            @Override
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
                // Not cancelled: a broadcast request may be answered by several devices.
                if (event.getResponse() != null && event.getPeerAddress() instanceof UdpAddress) {
                    devSets.add(new DevSet(((UdpAddress) event.getPeerAddress()).getInetAddress().getHostAddress()));
                }
            }
        };
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            for (String address : System.getProperty("devicefinder.addresses", "255.255.255.255").split(",")) {
                snmp.send(getPdu(DISCOVERY_OID), target(address.trim()), null, listener);
            }
            Thread.sleep(replyWindowMillis());
        } catch (IOException e) {
            // what was gathered before the failure is returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return devSets;
    }

    /**
     * @return the value as text, or "" when there is no answer or no such OID
     */
    public String getMibValue(String ip, String oid) {
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            PDU response = snmp.get(getPdu(oid), target(ip)).getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
                return "";
            }
            Variable variable = response.get(0).getVariable();
            return variable.isException() ? "" : variable.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private static PDU getPdu(String oid) {
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(new OID(oid)));
        return pdu;
    }

    private static CommunityTarget<UdpAddress> target(String address) throws IOException {
        UdpAddress udpAddress = new UdpAddress(InetAddress.getByName(address),
                Integer.getInteger("devicefinder.port", 161));
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(udpAddress, new OctetString("public"));
        target.setVersion(SnmpConstants.version1);
        target.setRetries(0);
        target.setTimeout(replyWindowMillis());
        return target;
    }

    private static long replyWindowMillis() {
        return Long.getLong("devicefinder.replyWindowMillis", 1000L);
    }
}
