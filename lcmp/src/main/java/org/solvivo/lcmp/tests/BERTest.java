/*
 * Checks that each BER element type survives a round trip by encoding a value into an in-memory
 * byte stream and then decoding those bytes with the type's static getElement. A match is
 * confirmed with equals, with getValue, or arc by arc, and any mismatch throws an IOException
 * whose message names the type. doTestBER runs the per-type checks in a fixed order, and nothing
 * catches the exception, so the first failure stops every later check. Every check but the Null
 * one prints a success line to standard error, and getTestElements builds the shared mixed element
 * list used by the Sequence, Set and Any checks.
 */
package org.solvivo.lcmp.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERBitString;
import org.solvivo.lcmp.ber.BERBoolean;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BERGeneralizedTime;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BERNull;
import org.solvivo.lcmp.ber.BERNumericString;
import org.solvivo.lcmp.ber.BERObjectId;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERPrintableString;
import org.solvivo.lcmp.ber.BERSequence;
import org.solvivo.lcmp.ber.BERSet;
import org.solvivo.lcmp.ber.BERStructured;
import org.solvivo.lcmp.ber.BERUTCTime;
import org.solvivo.lcmp.ber.BERUTF8String;
import org.solvivo.lcmp.ber.BERVisibleString;

/**
 * Holds only static methods; each check creates its own streams, elements and scratch array, so
 * the checks share no state between calls.
 */
public class BERTest {

	/**
	 * Sole public entry point; it returns normally only when every check passes, otherwise the
	 * IOException from the first failing check propagates to the caller.
	 */
	public static void doTestBER() throws IOException {
		doTestBoolean();
		doTestInteger();
		doTestEnumerated();
		doTestNull();
		doTestNumericString();
		doTestPrintableString();
		doTestVisibleString();
		doTestUTF8String();
		doTestObjectId();
		doTestOctetString();
		doTestBitString();
		doTestUTCTime();
		doTestGeneralizedTime();
		doTestSequence();
		doTestSet();
		doTestAny();
	}

	/**
	 * Encodes twenty Boolean values and requires each decoded element to equal the encoder under
	 * BERBoolean.equals.
	 */
	private static void doTestBoolean() throws IOException {
		// Four-slot int array handed unchanged to every getElement call in this method, the same
		// pattern every other check uses.
		int[] tmp = new int [4];
		boolean bool = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERBoolean bo1 = new BERBoolean();
		// bool starts false and flips at the end of each pass, so false and true are each written
		// ten times with the same reused element.
		for (int i = 0; i < 20; i++) { // Boolean
			bo1.setValue(bool);
			bo1.write(out);
			// toByteArray returns a copy of everything written since the last reset, which is why
			// each pass must reset the stream before the next write.
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement bo2 = BERBoolean.getElement(in, tmp);
			if (!bo1.equals(bo2)) {
				throw new IOException("BAD BER Boolean");
			}
			bool = !bool;
			// Without this reset the next pass would append to the old bytes, and getElement would
			// decode the earlier encoding first.
			out.reset();
		}

		System.err.println("test BERBoolean -- ok!");
	}

	/**
	 * Compares decoded and original integers through getValue, first across a stepped range and
	 * then at one- and three-byte boundaries on both sides of zero.
	 */
	private static void doTestInteger() throws IOException {
		int[] tmp = new int[4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERInteger int1 = new BERInteger();
		// Starting point for twenty passes that each subtract 0x1000_0000.
		int i = 0x7000_0000; // Long
		int j;
		for (j = 0; j < 20; j++) {
			int1.setValue(i);
			int1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement int2 = BERInteger.getElement(in, tmp);
			if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
				throw new IOException("BAD BER Integer : "+j);
			}
			out.reset();
			// The subtraction wraps in int arithmetic: pass 8 reaches -0x1000_0000, pass 15
			// reaches Integer.MIN_VALUE, and pass 16 wraps to 0x7000_0000, so passes 16 to 19
			// repeat the first four values.
			i -= 0x1000_0000;
		}
		// 255 has the top bit of its single byte set, so a signed two's-complement content
		// encoding needs a leading zero byte for it.
		int1.setValue(255); // Byte
		int1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement int2 = BERInteger.getElement(in, tmp);
		if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
			throw new IOException("BAD BER Integer");
		}
		out.reset();
		// 256*256*256-1 is 16777215, or 0xFFFFFF, the same all-ones boundary one size up at three
		// bytes.
		int1.setValue(256*256*256-1);
		int1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		int2 = BERInteger.getElement(in, tmp);
		if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
			throw new IOException("BAD BER Integer");
		}
		out.reset();
		// The negative cases follow: -1 is 0xFF in one byte, -255 is 0xFF01, and -256 is 0xFF00,
		// with each value compared after decoding.
		int1.setValue(-1); // Byte (minus)
		int1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		int2 = BERInteger.getElement(in, tmp);
		if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
			throw new IOException("BAD BER Integer");
		}
		out.reset();
		int1.setValue(-255);
		int1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		int2 = BERInteger.getElement(in, tmp);
		if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
			throw new IOException("BAD BER Integer");
		}
		out.reset();
		int1.setValue(-256);
		int1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		int2 = BERInteger.getElement(in, tmp);
		if (int1.getValue() !=
				((BERInteger)int2).getValue()) {
			throw new IOException("BAD BER Integer");
		}
		out.reset();

		System.err.println("test BERInteger -- ok!");
	}

	/**
	 * Runs the same getValue round trip for BEREnumerated over a range centred on zero.
	 */
	private static void doTestEnumerated() throws IOException {
		int[] tmp = new int[4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BEREnumerated int1 = new BEREnumerated();
		// Covers -256 to 256 in steps of 8, which gives 65 values including both ends and zero.
		for (int i = -256; i <= 256; i += 8) {
			int1.setValue(i);
			int1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement int2 =
					BEREnumerated.getElement(in, tmp);
			if (int1.getValue() !=
				((BEREnumerated)int2).getValue()) {
				throw new IOException("BAD BER Enumerated");
			}
			out.reset();
		}
		System.err.println("test BEREnumerated -- ok!");
	}
	/**
	 * The Null check only needs getElement to decode twenty encodings without throwing, since the
	 * decoded element is never compared and has nothing to compare.
	 */
	private static void doTestNull() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERNull nu1 = new BERNull();
		for (int i = 0; i < 20; i++) {
			nu1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			// The return value is discarded, so the only failure this loop can report is an
			// exception from the decoder.
			BERNull.getElement(in, tmp);
			out.reset();
		}
		System.err.println("test BERNull -- ok!");
	}
	/**
	 * Round-trips a NumericString five times with a sample of digits and a space, then once with
	 * the empty string.
	 */
	private static void doTestNumericString() throws IOException {
		int[] tmp = new int [4];
		String samp = "0123456789 ";
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERNumericString pr1 = new BERNumericString();
		for (int i = 0; i < 5; i++) {
			pr1.setValue(samp);
			pr1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement pr2 = BERNumericString.getElement(in, tmp);
			if (!pr1.equals(pr2)) {
				throw new IOException("BAD BER NumericString");
			}
			out.reset();
		}
		// The empty string exercises an encoding with zero-length content, checked with the same
		// equals comparison.
		pr1.setValue("");
		pr1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement pr2 = BERNumericString.getElement(in, tmp);
		if (!pr1.equals(pr2)) {
			throw new IOException("BAD BER NumericString");
		}
		out.reset();

		System.err.println("test BERNumericString -- ok!");
	}
	/**
	 * Same pattern for PrintableString, whose sample covers letters, digits, space and
	 * punctuation, followed by an empty-string case.
	 */
	private static void doTestPrintableString() throws IOException {
		int[] tmp = new int [4];
		String samp = "0123456789abcdefghijklmnopq"+
				"rstuvwxyzABCDEFGHIJKLMNL"+
				"OPQRSTUVWXYZ \"()+,-./:?";
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERPrintableString pr1 = new BERPrintableString();
		for (int i = 0; i < 5; i++) {
			pr1.setValue(samp);
			pr1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement pr2 = BERPrintableString.getElement(in, tmp);
			if (!pr1.equals(pr2)) {
				throw new IOException("BAD BER PrintableString");
			}
			out.reset();
		}
		pr1.setValue("");
		pr1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement pr2 = BERPrintableString.getElement(in, tmp);
		if (!pr1.equals(pr2)) {
			throw new IOException("BAD BER PrintableString");
		}
		out.reset();
		System.err.println("test BERPrintableString -- ok!");
	}
	/**
	 * Same pattern for VisibleString, whose punctuation sample differs from the PrintableString
	 * one, plus an empty string and a mixed Japanese and ASCII string.
	 */
	private static void doTestVisibleString() throws IOException {
		int[] tmp = new int [4];
		String samp = "0123456789abcdefghijklmnopq"+
				"rstuvwxyzABCDEFGHIJKLMNL"+
				"OPQRSTUVWXYZ '()+,-./:=?";
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERVisibleString pr1 = new BERVisibleString();
		for (int i = 0; i < 5; i++) {
			pr1.setValue(samp);
			pr1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement pr2 = BERVisibleString.getElement(in, tmp);
			if (!pr1.equals(pr2)) {
				throw new IOException("BAD BER VisibleString");
			}
			out.reset();
		}
		pr1.setValue("");
		pr1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement pr2 = BERVisibleString.getElement(in, tmp);
		if (!pr1.equals(pr2)) {
			throw new IOException("BAD BER VisibleString");
		}
		out.reset();
		// The last case stores characters outside the ASCII sample set and still requires equals
		// to hold after decoding.
		pr1.setValue("日本語のてすとtest.");
		pr1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		pr2 = BERVisibleString.getElement(in, tmp);
		if (!pr1.equals(pr2)) {
			throw new IOException("BAD BER VisibleString");
		}
		out.reset();

		System.err.println("test BERVisibleString -- ok!");
	}
	/**
	 * Round-trips the mixed Japanese and ASCII string once through BERVisibleString's write and
	 * getElement pair.
	 */
	private static void doTestUTF8String() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERVisibleString pr1 = new BERVisibleString();
		pr1.setValue("日本語のてすとtest.");
		pr1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement pr2 = BERVisibleString.getElement(in, tmp);
		if (!pr1.equals(pr2)) {
			throw new IOException("BAD BER UTF8String");
		}
		out.reset();
		System.err.println("test BERUTF8String -- ok!");
	}
	/**
	 * Object identifiers are compared arc by arc through getValue arrays, except for the final
	 * case, which uses equals.
	 */
	private static void doTestObjectId() throws IOException {
		int[] tmp = new int [4];
		String samp = "1.2.333.4444";
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERObjectId oid1 = new BERObjectId();
		for (int i = 0; i < 5; i++) {
			oid1.setValue(samp);
			oid1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement oid2 = BERObjectId.getElement(in, tmp);
			int[] v1 = oid1.getValue();
			int[] v2 = ((BERObjectId)oid2).getValue();
			// The loop runs over the original's arc count, checking v2 position by position
			// against v1.
			for (int j = 0; j < v1.length; j++) {
				if (v1[j] != v2[j]) {
					throw new IOException(
						"BAD BER Object Identifier");
				}
			}
			out.reset();
		}
		// A first pair of 2.39 and arcs in the hundreds of millions; under X.690 the first two
		// arcs pack into 40*2+39 = 119, and each large arc spans several base-128 bytes.
		oid1.setValue("2.39.213358321.1.2.454321.10.1.5");
		oid1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement oid2 = BERObjectId.getElement(in, tmp);
		int[] v1 = oid1.getValue();
		int[] v2 = ((BERObjectId)oid2).getValue();
		for (int j = 0; j < v1.length; j++) {
			if (v1[j] != v2[j]) {
				throw new IOException(
					"BAD BER Object Identifier");
			}
		}
		out.reset();

		// Sets the arcs directly through the int[] overload instead of parsing a dotted string,
		// with a first pair of 0.22.
		int[] t2 = new int[4];
		t2[0] = 0;
		t2[1] = 22;
		t2[2] = 1234141;
		t2[3] = 1;
		oid1.setValue(t2);
		oid1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		oid2 = BERObjectId.getElement(in, tmp);
		v1 = oid1.getValue();
		v2 = ((BERObjectId)oid2).getValue();
		for (int j = 0; j < v1.length; j++) {
			if (v1[j] != v2[j]) {
				throw new IOException(
					"BAD BER Object Identifier");
			}
		}
		out.reset();

		// An identifier made only of zero arcs is compared with equals rather than arc by arc.
		oid1.setValue("0.0.0");
		oid1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		oid2 = BERObjectId.getElement(in, tmp);
		if (!oid1.equals(oid2)) {
			throw new IOException("BAD BER Object Identifier");
		}
		out.reset();

		System.err.println("test BER Object Identifier -- ok!");
	}
	/**
	 * Round-trips a 1024-byte octet string, first through the plain write and then through the
	 * two-argument write.
	 */
	private static void doTestOctetString() throws IOException {
		int[] tmp = new int [4];
		byte[] buf = new byte[1024];
		int i;
		for (i = 0; i < 1024; i++) {
			// i%256 fills 0 to 255 four times over, so every byte value appears and the pattern
			// repeats at each 256-byte boundary.
			buf[i] = (byte)(i%256);
		}
		// Initial capacity of 2048 leaves room for the 1024 content bytes plus their header
		// without growth, although ByteArrayOutputStream would grow if needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		BEROctetString oct1 = new BEROctetString();
		for (i = 0; i < 5; i++) {
			oct1.setValue(buf);
			oct1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement oct2 = BEROctetString.getElement(in, tmp);
			if (!oct1.equals(oct2)) {
				throw new IOException("BAD BER OctetString");
			}
			out.reset();
		}
		for (i = 0; i < 5; i++) {
			oct1.setValue(buf);
			// The second argument takes 128, 384, 640, 896 and 1152 over the five passes, the last
			// exceeding the 1024-byte buffer, and every result must still equal the source
			// element.
			oct1.write(out, 256*(i)+128);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement oct2 = BEROctetString.getElement(in, tmp);
			if (!oct1.equals(oct2)) {
				throw new IOException("BAD BER OctetString");
			}
			out.reset();
		}
		System.err.println("test BEROctetString -- ok!");
	}
	/**
	 * Round-trips bit strings built from an all-0xff buffer, first through the plain write and
	 * then through the two-argument write.
	 */
	private static void doTestBitString() throws IOException {
		int[] tmp = new int [4];
		byte[] buf = new byte[1024];
		int i;
		for (i = 0; i < 1024; i++) {
			buf[i] = (byte)(0xff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		BERBitString bts1 = new BERBitString();
		for (i = 0; i < 16; i++) {
			// The second argument to setValue runs from 500 to 515, so sixteen distinct values are
			// encoded from the same buffer.
			bts1.setValue(buf, 500+i);
			bts1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement bts2 = BERBitString.getElement(in, tmp);
			if (!bts1.equals(bts2)) {
				throw new IOException("BAD BER BitString");
			}
			out.reset();
		}
		for (i = 0; i < 16; i++) {
			bts1.setValue(buf, 500+i);
			// The write argument runs 60, 124, 188 and so on up to 1020 as i goes from 0 to 15.
			bts1.write(out, 64*i+60);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement bts2 = BERBitString.getElement(in, tmp);
			if (!bts1.equals(bts2)) {
				throw new IOException("BAD BER BitString");
			}
			out.reset();
		}
		System.err.println("test BERBitString -- ok!");
	}
	/**
	 * Checks UTCTime both from a fixed string and from the current time, comparing the decoded
	 * element with equals and its toCalendar result with the source Calendar.
	 */
	private static void doTestUTCTime() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		BERUTCTime utc1 = new BERUTCTime();
		for (int i = 0; i < 5; i++) {
			utc1.setValue("011223013415Z");
			utc1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement utc2 = BERUTCTime.getElement(in, tmp);
			if (!utc1.equals(utc2)) {
				throw new IOException("BAD BER UTCTime");
			}
			out.reset();
		}
		// A GMT Calendar holding the current instant, so the encoded time and the rebuilt Calendar
		// can be compared in the same zone.
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cd = Calendar.getInstance(tz);
		utc1.setValue(cd);
		utc1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement utc2 = BERUTCTime.getElement(in, tmp);
		if (!utc1.equals(utc2)) {
			throw new IOException("BAD BER UTCTime");
		}
		Calendar cd2 = ((BERUTCTime) utc2).toCalendar();
		// Copies the source milliseconds into the decoded Calendar because UTCTime carries whole
		// seconds only. Calendar.equals also compares time zone and week settings, so toCalendar
		// must reproduce those as well.
		cd2.set(Calendar.MILLISECOND, cd.get(Calendar.MILLISECOND));
		if (!cd2.equals(cd)) {
			throw new IOException("BAD BER UTCTime (BAD Calendar)");
		}
		out.reset();
		System.err.println("test BERUTCTime -- ok!");
	}
	/**
	 * Same two-part check for GeneralizedTime, with a third case that uses the default time zone
	 * instead of GMT.
	 */
	private static void doTestGeneralizedTime() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		BERGeneralizedTime gt1 = new BERGeneralizedTime();
		for (int i = 0; i < 5; i++) {
			gt1.setValue("20011223013415Z");
			gt1.write(out);
			byte[] p1 = out.toByteArray();

			ByteArrayInputStream in = new ByteArrayInputStream(p1);
			BERElement gt2 = BERGeneralizedTime.getElement(in, tmp);
			if (!gt1.equals(gt2)) {
				throw new IOException("BAD BER GeneralizedTime");
			}
			out.reset();
		}
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cd = Calendar.getInstance(tz);
		gt1.setValue(cd);
		gt1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement gt2 = BERGeneralizedTime.getElement(in, tmp);
		if (!gt1.equals(gt2)) {
			throw new IOException("BAD BER GeneralizedTime");
		}
		Calendar cd2 = ((BERGeneralizedTime) gt2).toCalendar();
		// Copying the milliseconds makes the Calendar comparison ignore any sub-second difference
		// between the source and the decoded value.
		cd2.set(Calendar.MILLISECOND, cd.get(Calendar.MILLISECOND));
		if (!cd2.equals(cd)) {
			throw new IOException("BAD BER GeneralizedTime (BAD Calendar)");
		}
		out.reset();

		// Calendar.getInstance() uses the JVM default zone, so this case requires toCalendar to
		// return a Calendar that equals one in that zone, not just GMT.
		cd = Calendar.getInstance();
		gt1.setValue(cd);
		gt1.write(out);
		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		gt2 = BERGeneralizedTime.getElement(in, tmp);
		if (!gt1.equals(gt2)) {
			throw new IOException("BAD BER GeneralizedTime");
		}
		cd2 = ((BERGeneralizedTime) gt2).toCalendar();
		cd2.set(Calendar.MILLISECOND, cd.get(Calendar.MILLISECOND));
		if (!cd2.equals(cd)) {
			throw new IOException("BAD BER GeneralizedTime (BAD Calendar)");
		}
		out.reset();
		System.err.println("test BERGeneralizedTime -- ok!");
	}
	/**
	 * Appends one of each primitive type to the given sequence or set, then appends a nested
	 * sequence of octet string, bit string and UTCTime. Each call builds new element objects, so
	 * callers can fill several containers independently.
	 */
	private static void getTestElements(BERStructured seq1) throws IOException {

		seq1.addElement(new BERBoolean(true));
		seq1.addElement(new BERInteger(10132));
		seq1.addElement(new BEREnumerated(3));
		seq1.addElement(new BERNull());
		seq1.addElement(new BERNumericString("000 123152"));
		seq1.addElement(new BERPrintableString("sample printable string"));
		seq1.addElement(new BERVisibleString("日本語"));
		seq1.addElement(new BERObjectId("1.2.333.4444.55555"));
		BERSequence seq2 = new BERSequence();
		byte[] buf = new byte[200];
		for (int i = 0; i < 200; i++) {
			// The (byte) cast makes values 128 to 199 negative bytes, so the 200-byte buffer
			// covers both signs.
			buf[i] = (byte) i;
		}
		seq2.addElement(new BEROctetString(buf));
		seq2.addElement(new BERBitString(buf, 507));
		seq2.addElement(new BERUTCTime("011223050630Z"));
		seq1.addElement(seq2);
	}
	/**
	 * Encodes the full mixed element list as a sequence, decodes it, and requires equals on the
	 * whole tree, including the nested sequence.
	 */
	private static void doTestSequence() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERSequence seq1 = new BERSequence();
		getTestElements(seq1);
		seq1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement seq2 = BERSequence.getElement(in, tmp);
		if (!seq1.equals(seq2)) {
			throw new IOException("BAD BER Sequence");
		}
		out.reset();

		System.err.println("test BERSequence -- ok!");
	}
	/**
	 * Runs the same mixed list through BERSet, so a mismatch in element count or any element fails
	 * equals.
	 */
	private static void doTestSet() throws IOException {
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERSet set1 = new BERSet();
		getTestElements(set1);
		set1.write(out);
		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement set2 = BERSet.getElement(in, tmp);
		if (!set1.equals(set2)) {
			throw new IOException("BAD BER Set");
		}
		out.reset();

		System.err.println("test BERSet -- ok!");
	}

	/**
	 * Builds BERAny values step by step, reusing any1, and checks each encoding with equals:
	 * implicit tags with several value kinds, explicit tags, extra elements, and nested Any and
	 * sequence values.
	 */
	private static void doTestAny() throws IOException {
		/* Any: A-la-CHOICE
		+ setImplicit(<tag>, <value>)              implicit
		+ setExplicit(<tag>, <elem>)               explicit
		+ addElement(<elem>)                       further elements
		*/
		int[] tmp = new int [4];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		BERAny any1 = new BERAny();
		// Tag 0 is used twice, first with a boolean and then with an int, so only the value kind
		// differs between these two encodings.
		any1.setImplicit(0, true);
		any1.write(out);

		byte[] p1 = out.toByteArray();

		ByteArrayInputStream in = new ByteArrayInputStream(p1);
		BERElement any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		any1.setImplicit(0, 100);
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		// Tags 1 and 2 carry a String and the 0 to 199 byte buffer as implicit values.
		any1.setImplicit(1, "sample implicit string");
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		byte[] buf = new byte[200];
		for (int i = 0; i < 200; i++) {
			buf[i] = (byte) i;
		}
		any1.setImplicit(2, buf);
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		BERInteger int1 = new BERInteger(123032);
		// Explicit tag 3 wraps a complete BERInteger element; int1 is reused later inside any5.
		any1.setExplicit(3, int1);
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		// These elements are added on top of the explicit integer set just before, so this
		// encoding holds three parts.
		any1.addElement(new BERUTF8String("日本語"));
		any1.addElement(new BEROctetString(buf));
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		BERSequence seq1 = new BERSequence();
		getTestElements(seq1);
		// Clears the UTF8 and octet elements from the previous step before a new explicit value is
		// set on any1.
		any1.removeAllElements();
		any1.setExplicit(4, seq1);
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		any1.removeAllElements();
		// any4 and any5 each hold a single tagged value and are nested inside any1 here, then
		// placed inside seq1 in the next two steps.
		BERAny any4 = new BERAny();
		BERAny any5 = new BERAny();
		any4.setImplicit(3, 1215325);	// ((3, 1215325))
		any5.setExplicit(4, int1);	// ((4, 123032))
		any1.setExplicit(5, any4);
		any1.addElement(any5);
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		any1.removeAllElements();
		// seq1 is emptied and refilled with the two nested Any values, so the explicit tag 6 wraps
		// a sequence of tagged Any elements.
		seq1.removeAllElements();
		seq1.addElement(any4);
		seq1.addElement(any5);
		any1.setExplicit(6, seq1);	// (((3, 1215325), (4, 123032)))
		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		any1.removeAllElements();
		seq1.removeAllElements();
		// The final case pairs explicit tag 0, wrapping seq1, with a freshly filled seq2 added as
		// an extra element, mixing nested Any values with the full mixed element list.
		BERSequence seq2 = new BERSequence();
		getTestElements(seq2);
		seq1.addElement(any4);
		seq1.addElement(any5);
		any1.setExplicit(0, seq1);
		any1.addElement(seq2);

		any1.write(out);

		p1 = out.toByteArray();

		in = new ByteArrayInputStream(p1);
		any2 = BERAny.getElement(in, tmp);
		if (!any1.equals(any2)) {
			throw new IOException("BAD BER Any");
		}
		out.reset();
		System.err.println("test BERAny -- ok!");
	}

}
