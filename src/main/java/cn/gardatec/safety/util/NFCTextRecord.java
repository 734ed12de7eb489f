package cn.gardatec.safety.util;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NDEF Text record (well-known type "T").
 */
public class NFCTextRecord {
	private final String text;

	private NFCTextRecord(String text) {
		this.text = text;
	}

	/**
	 * The status byte's high bit chooses UTF-16 over UTF-8 and its low six bits give the length of
	 * the language code that comes before the text. Any other kind of record gives null.
	 */
	public static NFCTextRecord parse(NdefRecord record) {
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
			return null;
		}
		byte[] payload = record.getPayload();
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int languageLength = payload[0] & 0x3F;
		return new NFCTextRecord(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
	}

	public String getText() {
		return text;
	}
}
