package oracle.ord.dicom.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.Test;

import oracle.ord.dicom.net.association.pdu.*;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;
import oracle.ord.dicom.net.datatype.*;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.message.*;
import oracle.ord.dicom.net.dimse.vr.AE;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * PDUs (PS3.8 9.3) and DIMSE command sets (PS3.7 9.3, implicit VR little
 * endian) written byte by byte as the standard lays them out, read back through
 * AssociationMessageFactory and DimseMessageFactory, and written again.
 */
public class WireFormatTest {

  static final String IMPLICIT = "1.2.840.10008.1.2", VERIFICATION = "1.2.840.10008.1.1", DICOM = "1.2.840.10008.3.1.1.1";

  /** Bytes: an Integer is one byte, a String its ASCII characters, a byte[] itself. */
  static byte[] b(Object... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object p : parts) {
      if (p instanceof Integer) out.write((Integer) p);
      else if (p instanceof String) out.write(((String) p).getBytes(StandardCharsets.US_ASCII), 0, ((String) p).length());
      else out.write((byte[]) p, 0, ((byte[]) p).length);
    }
    return out.toByteArray();
  }

  /** n bytes of v, big endian (PS3.8) or little endian (PS3.7 commands). */
  static byte[] be(int v, int n) {
    return Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(v).array(), 4 - n, 4);
  }

  static byte[] le(int v, int n) {
    return Arrays.copyOf(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) }, n);
  }

  /** PDU: type, reserved, 4-byte length; item: type, reserved, 2-byte length. */
  static byte[] pdu(int type, Object... body) {
    return b(type, 0, be(b(body).length, 4), b(body));
  }

  static byte[] item(int type, Object... body) {
    return b(type, 0, be(b(body).length, 2), b(body));
  }

  static byte[] title(String s) {
    return String.format("%-16s", s).getBytes(StandardCharsets.US_ASCII);
  }

  /** Command element: group 0000, element, 4-byte length, value (a UID NUL padded to even length). */
  static byte[] el(int element, Object value) {
    byte[] v = value instanceof String ? Arrays.copyOf(b(value), ((String) value).length() + 1 & ~1) : (byte[]) value;
    return b(le(0, 2), le(element, 2), le(v.length, 4), v);
  }

  /** Command set: the (0000,0000) group length, then the elements. */
  static byte[] command(byte[]... elements) {
    byte[] rest = b((Object[]) elements);
    return b(el(0x0000, le(rest.length, 4)), rest);
  }

  static List<ByteBuffer> chunks(byte[] bytes, int n) {
    List<ByteBuffer> ret = new ArrayList<>();
    for (int i = 0; i < bytes.length; i += n) ret.add(ByteBuffer.wrap(bytes, i, Math.min(n, bytes.length - i)).slice());
    return ret;
  }

  /** The PDUs in the bytes, fed to the parser in chunks as Association.parseFully feeds it. */
  static List<AbstractAssociationMessage> pdus(byte[] bytes, int chunk) throws Exception {
    AssociationMessageFactory.Parser<ArrayList<ByteBuffer>> p = AssociationMessageFactory.newParser(
        SafeCast.<ArrayList<ByteBuffer>, ArrayList<ByteBuffer>>getSafeCast(), SerializationUtil.SerializeArray.instance);
    List<AbstractAssociationMessage> ret = new ArrayList<>();
    ObjectRef<AbstractAssociationMessage> m = new ObjectRef<>(null);
    ObjectRef<ByteBuffer> rest = new ObjectRef<>(null);
    for (ByteBuffer buf : chunks(bytes, chunk)) {
      while (buf != null && buf.hasRemaining()) {
        if (p.add(buf, m, rest)) ret.add(m.get());
        buf = rest.get();
        rest.set(null);
      }
    }
    return ret;
  }

  /** The one PDU in the bytes; unless told otherwise, checks that it is written back as it came. */
  @SuppressWarnings("unchecked")
  static <T extends AbstractAssociationMessage> T pdu(byte[] bytes, boolean... notWrittenBack) throws Exception {
    List<AbstractAssociationMessage> l = pdus(bytes, bytes.length);
    assertEquals(1, l.size());
    if (notWrittenBack.length == 0) assertArrayEquals(bytes, AssociationIT.bytes(l.get(0).getSerializable()));
    return (T) l.get(0);
  }

  /** The command set in the values of its PDVs, read by DimseService's own reader. */
  static DimseMessage dimse(List<ByteBuffer> values) throws Exception {
    Method m = DimseService.class.getDeclaredMethod("parseDimseMessage", List.class);
    m.setAccessible(true);
    return (DimseMessage) m.invoke(null, values);
  }

  @Test
  public void associateRequestAndAccept() throws Exception {
    A_ASSOCIATE_RQ rq = pdu(pdu(0x01, be(1, 2), be(0, 2), title("ECHO_SCP"), title("ECHOSCU"), new byte[32],
        item(0x10, DICOM),
        item(0x20, 1, 0, 0, 0, item(0x30, VERIFICATION), item(0x40, IMPLICIT), item(0x40, "1.2.840.10008.1.2.1")),
        item(0x50, item(0x51, be(16384, 4)), item(0x52, "1.2.3.4"), item(0x55, "RQ_NAME"))));
    assertEquals(ProtocolVersion.DICOM_V1.toString(), rq.getProtocolVersion().toString());
    assertEquals(AssociationIT.ae("ECHO_SCP"), rq.getCalledEntity());
    assertEquals(AssociationIT.ae("ECHOSCU"), rq.getCallingEntity());
    assertEquals(ApplicationContext.DICOM, rq.getApplicationContext().getValue());
    assertEquals(1, rq.getPresentationContexts().size());
    PresentationContextRQItem pc = rq.getPresentationContexts().get(0);
    assertEquals(AssociationIT.PC, pc.getPCID());
    assertEquals(new AbstractSyntax(AssociationIT.VERIFICATION), pc.getAbstractSyntax().getValue());
    assertEquals(asList(TransferSyntax.IMPLICIT_VR_LITTLE_ENDIAN, TransferSyntax.EXPLICIT_VR_LITTLE_ENDIAN),
        asList(pc.getTransferSyntaxes().get(0).getValue(), pc.getTransferSyntaxes().get(1).getValue()));
    assertEquals(16384, rq.getUserInfo().getMaxLength().getValue().intValue());
    assertEquals("IC:1.2.3.4", rq.getUserInfo().getImplementationClassUID().toString());
    assertEquals("IVN:RQ_NAME", rq.getUserInfo().getImplementationVersionName().toString());

    // context 1 accepted, context 3 refused (abstract syntax not supported) with an empty transfer syntax
    // sub-item: not significant (9.3.3.2), so not written back as it came
    A_ASSOCIATE_AC ac = pdu(pdu(0x02, be(1, 2), be(0, 2), title("ECHO_SCP"), title("ECHOSCU"), new byte[32],
        item(0x10, DICOM), item(0x21, 1, 0, 0, 0, item(0x40, IMPLICIT)), item(0x21, 3, 0, 3, 0, item(0x40)),
        item(0x50, item(0x51, be(32768, 4)), item(0x52, "1.2.3.4"))), true);
    assertEquals(Collections.singletonMap(AssociationIT.PC, TransferSyntax.IMPLICIT_VR_LITTLE_ENDIAN),
        ac.getPresentationContextMap());
    assertEquals(32768, ac.getUserInfo().getMaxLength().getValue().intValue());
  }

  @Test
  public void rejectReleaseAbort() throws Exception {
    assertTrue(pdu(b(0x03, 0, be(4, 4), 0, 1, 1, 7)).toString()
        .endsWith("REJECTED_PERMANENT | DICOM_UL_SERVICE_USER | CALLED_AE_TITLE_NOT_RECOGNIZED ]"));
    assertTrue(pdu(b(0x03, 0, be(4, 4), 0, 2, 3, 1)).toString()
        .endsWith("REJECTED_TRANSIENT | DICOM_UL_SERVICE_PROVIDER_PRESENTATION | TEMPORARY_CONGESTION ]"));
    assertTrue(pdu(b(0x05, 0, be(4, 4), be(0, 4))) instanceof A_RELEASE_RQ);
    assertTrue(pdu(b(0x06, 0, be(4, 4), be(0, 4))) instanceof A_RELEASE_RP);
    A_ABORT user = pdu(b(0x07, 0, be(4, 4), 0, 0, 0, 0)), provider = pdu(b(0x07, 0, be(4, 4), 0, 0, 2, 6));
    assertEquals(A_ABORT.Source.DICOM_UL_SERVICE_USER, user.getSource());
    assertTrue(user.getReason().isNone());
    assertEquals(A_ABORT.Source.DICOM_UL_SERVICE_PROVIDER, provider.getSource());
    assertEquals(A_ABORT.Reason.INVALID_PDU_PARAMETER_VALUE, provider.getReason().getValue());
  }

  /** A C-ECHO-RQ in two PDV fragments, each in a P-DATA-TF of its own, the bytes fed three at a time. */
  @Test
  public void commandSplitAcrossFragments() throws Exception {
    byte[] echo = command(el(0x0002, VERIFICATION), el(0x0100, le(0x0030, 2)), el(0x0110, le(7, 2)),
        el(0x0800, le(0x0101, 2)));
    byte[] first = Arrays.copyOf(echo, 30), last = Arrays.copyOfRange(echo, 30, echo.length);
    List<AbstractAssociationMessage> l = pdus(b(pdu(0x04, be(2 + first.length, 4), 1, 0x01, first),
        pdu(0x04, be(2 + last.length, 4), 1, 0x03, last)), 3);
    assertEquals(2, l.size());
    List<ByteBuffer> values = new ArrayList<>();
    for (AbstractAssociationMessage m : l) {
      @SuppressWarnings("unchecked")
      PresentationDataValueItem<ArrayList<ByteBuffer>> pdv = ((P_DATA_TF<ArrayList<ByteBuffer>>) m).getPayload().get(0);
      assertEquals(AssociationIT.PC, pdv.getPCID());
      assertTrue(pdv.isCommandSet());
      assertEquals(m == l.get(1), pdv.isLastFragment());
      values.addAll(pdv.getValue());
    }
    DimseMessage rq = dimse(values);
    assertEquals(DimseMessageType.C_ECHO_RQ, rq.getType());
    assertFalse(rq.hasDataSet());
    assertEquals("7", AssociationIT.us(rq, CommandTag.MessageID));
    // and the answer is written as PS3.7 9.3.5.2 gives it
    assertArrayEquals(command(el(0x0002, VERIFICATION), el(0x0100, le(0x8030, 2)), el(0x0120, le(7, 2)),
        el(0x0800, le(0x0101, 2)), el(0x0900, le(0, 2))),
        AssociationIT.bytes(C_ECHO_RSP.newInstance((C_ECHO_RQ) rq).getSerializable()));
  }

  /** A C-STORE-RQ ending with a Move Originator AE Title (0000,1030) of length 0. */
  @Test
  public void storeRequestWithEmptyValue() throws Exception {
    byte[] bytes = command(el(0x0002, "1.2.840.10008.5.1.4.1.1.7"), el(0x0100, le(0x0001, 2)), el(0x0110, le(5, 2)),
        el(0x0700, le(0, 2)), el(0x0800, le(0x0000, 2)), el(0x1000, "1.2.3.4.5.6"), el(0x1030, new byte[0]));
    C_STORE_RQ store = (C_STORE_RQ) dimse(chunks(bytes, 5));
    assertTrue(store.hasDataSet());
    assertEquals(new NumericUID("1.2.3.4.5.6", Constants.US_ASCII), store.getAffectedSOPInstanceUID());
    assertTrue(((AE) store.getCommandSet().getElementForTag(CommandTag.MoveOriginatorApplicationEntityTitle).getValue())
        .getValues().isEmpty());
    assertArrayEquals(bytes, AssociationIT.bytes(store.getSerializable()));
  }

  /** A C-ECHO-RSP with an Error Comment (0000,0902) of spaces only: a blank LO value is valid. */
  @Test
  public void responseWithBlankComment() throws Exception {
    byte[] bytes = command(el(0x0002, VERIFICATION), el(0x0100, le(0x8030, 2)), el(0x0120, le(7, 2)),
        el(0x0800, le(0x0101, 2)), el(0x0900, le(0, 2)), el(0x0902, "  "));
    DimseMessage rsp = dimse(chunks(bytes, bytes.length));
    assertEquals(DimseMessageType.C_ECHO_RSP, rsp.getType());
    assertArrayEquals(bytes, AssociationIT.bytes(rsp.getSerializable()));
  }
}
