package CCOM.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlBlaster.util.MsgUnit;
import org.xmlBlaster.util.XmlBlasterException;

/**
 * A new instance serves as the SAX handler for each parse, and nearly all message state is static,
 * so the constructors hand data to that handler through static fields; two messages processed at
 * once would overwrite each other's state.
 */
public class SaxParser extends DefaultHandler {
	/**
	 * Set only once a CCOMHeader element is seen; without it endDocument reports BAD XML.
	 */
	private boolean HeaderFound = false;
	private String Xmlremake = "";
	// New structure of the XmlMessage to check and modify
	private static String XmlTest = "<CCOMEnvelope><CCOMHeader  MustReply=\"Yes\" Origin=\"TheSender\"  Handle=\"20883\" Type=\"Data\" /><CCOMBody>Some valide Xml Structure</CCOMBody></CCOMEnvelope>";
	private static InputStream Inp;
	private static I_ExecSendMessage execsend = null;
	private static MsgUnit msgUnit;
	private static String Handle = "";
	private static String DATA = "";
	private static String xmlKey = "";
	private static boolean PTP;
	private static String tempHandle = "";
	private static String TempValue = "";
	private static boolean bSTOPRTPC = false;
	private static boolean bMUSTREPLY = false;
	private static boolean test;
	private static int status;
	//0 encours
	//1 message xml non envoyé
	//2 message ptp/tout le monde envoyé
	//3 erreur lors de l'envoi
	//10 message Subscribe|Sender envoyé
	//4 default

	private String CCOMHEADER = "";
	private String CCOMBODY = "";
	private static int indexStop = 0;
	public SaxParser() {

	}

	/**
	 * Permet de sortir de la méthode ExecXmlSend avec un status correct pour
	 * envoyer le message
	 */
	public static int GetStatus() {
		// Spins until status leaves 0. Only the three-argument constructor sets 0, and endDocument
		// turns a 0 that reaches no send branch into 2.
		while (status == 0) {
		}
		return status;
	}

	// Xml = Xml to send , handle = Handle that has already been stored
	public SaxParser(String Xml, String handle,
			I_ExecSendMessage execsend, String data, boolean ptp) {
		SaxParser.status = 10;
		SaxParser.execsend = execsend;
		Handle = handle;
		DATA = data;
		PTP = ptp;
		XmlTest = Xml;
		bSTOPRTPC = false;
		bMUSTREPLY = false;
		char[] CarXml = new char[Xml.length()];
		Xml.getChars(0, Xml.length(), CarXml, 0);
		String HeaderXml = "";
		int start = 0;
		boolean closeTag = true;
		boolean getHeader = true;
		int i2 = 0;
		// Matches only the exact texts <CCOMEnvelope> and </CCOMHeader>, so a tag with attributes
		// or inner spaces never matches. start ends on the '>' of the envelope tag and indexStop
		// on the '>' of the header end tag.
		while (getHeader) {
			String currentCar = "" + CarXml[i2];
			if (currentCar.compareTo("<") == 0) {
				closeTag = true;
			}
			if (currentCar.compareTo(">") == 0) {
				closeTag = false;
			}
			if (closeTag == true) {
				HeaderXml = HeaderXml + currentCar;
			}
			if (closeTag == false) {
				String getTags = HeaderXml + ">";
				if (getTags.compareTo("<CCOMEnvelope>") == 0) {
					start = i2;
				}
				if (getTags.compareTo("</CCOMHeader>") == 0) {
					indexStop = i2;
					getHeader = false;
				}
				HeaderXml = "";
			}
			int maxLength = Xml.length() - 1;
			// Reaching the last character ends the scan with status 1, even when the header end
			// tag closed on that character.
			if (i2 >= maxLength) {
				getHeader = false;
				i2 = 0;
				//The Header is not good
				SaxParser.status = 1;
				return;
			}
			i2++;
		}

		// Keeps the text from just after the envelope tag through the header end tag. For the
		// default XmlTest, start is 13 (the '>' of the 14-character <CCOMEnvelope>), so the header
		// begins at 14.
		CCOMHEADER = Xml.substring(start + 1, indexStop + 1);
		try {
			Inp = new ByteArrayInputStream(CCOMHEADER.getBytes(StandardCharsets.UTF_8));
			// Closing a ByteArrayInputStream has no effect, so the parse below still reads its
			// bytes.
			Inp.close();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// No external entities in the header
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Parse events go to this fresh instance, which builds Xmlremake from the static state
			// set above.
			SaxParser obj = new SaxParser();
			xr.setContentHandler(obj);
			xr.setErrorHandler(obj);
			// Parse the file
			xr.parse(new InputSource(Inp));
		} catch (Exception e) {
			System.out.println(e);
			SaxParser.status = 1;
		}
	}

	public SaxParser(String Xml, boolean test, I_ExecSendMessage execsend) {
		SaxParser.status = 0;
		SaxParser.test = test;
		SaxParser.execsend = execsend;
		XmlTest = Xml;

		char[] CarXml = new char[Xml.length()];
		Xml.getChars(0, Xml.length(), CarXml, 0);
		String HeaderXml = "";
		//start and stop of CCOMHEADER Tags
		int start = 0;
		boolean closeTag = true;
		boolean getHeader = true;
		int i2 = 0;
		//Get the CCOMEHEADER Tags by looking start and end
		while (getHeader) {
			String currentCar = "" + CarXml[i2];
			if (currentCar.compareTo("<") == 0) {
				closeTag = true;
			}
			if (currentCar.compareTo(">") == 0) {
				closeTag = false;
			}
			if (closeTag == true) {
				HeaderXml = HeaderXml + currentCar;
			}
			if (closeTag == false) {
				String getTags = HeaderXml + ">";
				if (getTags.compareTo("<CCOMEnvelope>") == 0) {
					start = i2;
				}
				if (getTags.compareTo("</CCOMHeader>") == 0) {
					indexStop = i2;
					getHeader = false;
				}
				HeaderXml = "";
			}
			int maxLength =  Xml.length() - 1;
			if (i2 >= maxLength) {
				System.out.println("ERROR CCOMHEADER");
				getHeader = false;
				i2 = 0;
				//The Header is not good
				SaxParser.status = 1;
				return;
			}
			i2++;
		}

		// Same slicing as in the five-argument constructor.
		CCOMHEADER = Xml.substring(start + 1, indexStop + 1);
		//Check with Sax Parser
		try {
			Inp = new ByteArrayInputStream(CCOMHEADER.getBytes(StandardCharsets.UTF_8));
			Inp.close();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// No external entities in the header
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SaxParser obj = new SaxParser();
			xr.setContentHandler(obj);
			xr.setErrorHandler(obj);
			// Parse the file
			xr.parse(new InputSource(Inp));
		} catch (Exception e) {
			//the Parser throw an error
			System.out.println("saxparser exception : " + e);
			SaxParser.status = 1;
		}
	}

	public void startDocument() {

	}

	public void endDocument() {
		// indexStop points at the '>' of </CCOMHeader> in XmlTest, so the body is copied verbatim
		// from the original text, not rebuilt from parse events.
		CCOMBODY = XmlTest.substring(indexStop + 1);

		// The header substring left out the envelope start tag, so it is put back here. CCOMBODY
		// carries the rest of the original text, including the envelope end tag.
		Xmlremake = "<CCOMEnvelope>" + Xmlremake + CCOMBODY;
		if (HeaderFound == true) {
			msgUnit = null;
			//Build the MsgUnit who is ptp or all
			if (PTP) {
				xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n"
						+ "<key oid='' contentMime='text/plain'>\n";
				xmlKey += "</key>";
				try {
					// Point-to-point uses an empty oid, with DATA as the destination.
					msgUnit = new MsgUnit(xmlKey, Xmlremake.getBytes(),
							"<qos><destination queryType='EXACT' forceQueuing='true'>"
									+ escapeXml(DATA) + "</destination>" + "</qos>");
				} catch (XmlBlasterException e) {
					e.printStackTrace();
				}
			}
			else{
				xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n"
						+ "<key oid='" + escapeXml(DATA) + "' contentMime='text/plain'>\n";

			xmlKey += "</key>";
				try {
					// Otherwise DATA becomes the oid, and the message gets a lifeTime of 5000.
					msgUnit = new MsgUnit(xmlKey, Xmlremake.getBytes(),
							"<qos><expiration lifeTime='5000' /></qos>");
				} catch (XmlBlasterException e) {
					e.printStackTrace();
				}
			}
				

			//One of the combinations is not good -> send to moniteur PB

			if ((status == 10) && DATA.isEmpty() && !bSTOPRTPC && !bMUSTREPLY
					&& Handle.isEmpty() && !TempValue.equals("DataResponse")) {
				// Reached only on the five-argument path with no DATA, no stored Handle and no
				// earlier stop or MustReply notice. The header's own Handle is sent with code 0.
				execsend.clupdate(XmlTest, "0", tempHandle);
			}
			// good one -> Execute ExecSendMessage() from clientCCOM
			else if ((status == 10) && !DATA.isEmpty() && !bSTOPRTPC
					&& !bMUSTREPLY
					&& (!Handle.isEmpty() || !TempValue.equals("DataResponse"))) {
				// A status of 1, set by a missing attribute or a parse error, keeps both send
				// branches from firing.
				execsend.ExecSendMessage(Xmlremake, msgUnit);
			}
			else{
				if(status == 0){
					// Only a three-argument run that ends here moves from 0 to 2, which releases
					// GetStatus.
					status = 2;
				}
			}
		} else {
			System.out.println(">>>>>>>>>>>BAD XML<<<<<<<<<<<<<<<<");
			if (test) {
				execsend.clupdate(XmlTest, "4",
						"SAXParseException : Not Valid TAG NAME");
			}
			status = 1;
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		boolean RPCTest = false;
		boolean Ori = false;
		boolean RepTest = false;
		// With SAX2 namespace processing, unprefixed elements have an empty URI. Elements in a
		// namespace are left out of Xmlremake, both start and end tag.
		if ("".equals(uri)) {
			try {
				super.startElement(uri, localName, qName, attributes);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
			}
			Xmlremake += "<" + qName;
			//Check Attribut Validity to avoid user modification
			if (qName.compareTo("CCOMHeader") == 0) {
				HeaderFound = true;

				if (Handle.compareTo("") != 0) {
					// The stored handle is written before the header's own attributes.
					Xmlremake += " Handle=\"" + escapeXml(Handle) + "\"";
				}

				for (int j = 0; j < attributes.getLength(); j++) {
					String tempAttributeName = attributes.getLocalName(j);
					boolean RTPCImmediate = false;
					String tempAttributeValue = attributes.getValue(j);
					//Keep the Handle of the message
					if (tempAttributeName.compareTo("Handle") == 0) {
						// tempHandle is static, so a header without Handle leaves the previous
						// message's value in place.
						tempHandle = tempAttributeValue;
						// A stored handle was already written in its place.
						if (tempAttributeValue.compareTo("") != 0 && Handle.compareTo("") == 0) {
							Xmlremake += " Handle=\"" + escapeXml(tempAttributeValue) + "\"";
						}
					}
					//Check type = Subscribe - sender
					else if (tempAttributeName.compareTo("Type") == 0) {
						RPCTest = true;
						//prepare for changements
						Xmlremake += " Type=\"" + escapeXml(tempAttributeValue) + "\"";

						// Set variables for interaction AsterParser and
						// clientCCOM
						if ((SaxParser.status == 10)
								&& (Handle.compareTo("") == 0)
								&& (DATA.compareTo("") == 0)
								&& (tempAttributeValue.compareTo("DataResponse") == 0 || tempAttributeValue
										.compareTo("RpcResponse") == 0)
								&& !bMUSTREPLY) {

                            // Returning here skips the remaining attributes, the
                            // required-attribute check and the closing '>'. bSTOPRTPC then keeps
                            // endDocument from sending.
                            RTPCImmediate = true;
							TempValue = "DataResponse";

							//Send to CLientCCOM which stop the process of rpc
							execsend.stopRTPC(tempHandle, RTPCImmediate, XmlTest);
							bSTOPRTPC = true;

							return;
						}
						//Should stay here TempValue == Buisness QoS
						TempValue = tempAttributeValue + "oout";
					}

					//Check MustReply Attribut
					else if (tempAttributeName.compareTo("MustReply") == 0) {
						RepTest = true;
						//Prepare for changements
						Xmlremake += " MustReply=\"" + escapeXml(tempAttributeValue)
								+ "\"";

						// Send Not Empty Handle to clientCCOM to warn the user
						if ((SaxParser.status == 10)
								&& (Handle.compareTo("") == 0)
								&& (DATA.compareTo("") == 0)
								&& tempAttributeValue.compareTo("yes") == 0) {

							// Only the exact lowercase value yes leads here, and nothing is
							// reported once a stop notice was sent.
							if (!bSTOPRTPC) {
								execsend.clupdate(XmlTest, "1", tempHandle);
								bMUSTREPLY = true;
								return;
							}
						}

					}

					//Check Origin Attribut
					else if (tempAttributeName.compareTo("Origin") == 0) {
						Ori = true;
						//Prepare for changements
						Xmlremake += " Origin=\"" + escapeXml(tempAttributeValue) + "\"";
					} else {
						Xmlremake += " " + tempAttributeName + "=\""
								+ escapeXml(tempAttributeValue) + "\"";
					}
				}

				// Type, Origin and MustReply are all required. Setting status to 1 keeps
				// endDocument from sending.
				if (RPCTest == false || Ori == false || RepTest == false) {
					//All the variables to check the validity of the Attributs has not been set
					System.out
							.println(">>>>>>>>>>>BAD XML NO ATTRIBUT VALID<<<<<<<<<<<<<<<<");
					if (test) {
						execsend.clupdate(XmlTest, "4",
								"SAXParseException : Not Valid TAG NAME");
					}
					SaxParser.status = 1;
					return;
				}
			}
			//If it is not CCOMHeader get the Attribut to recreate the xml string
			else {
				for (int i = 0; i < attributes.getLength(); i++) {
					String tempAttributeName = attributes.getLocalName(i);
					String tempAttributeValue = attributes.getValue(i);
					Xmlremake += " " + tempAttributeName + "=\""
							+ escapeXml(tempAttributeValue) + "\"";
				}
			}
			Xmlremake += ">";

		}

	}

	public void endElement(String uri, String localName, String qName) {
		if ("".equals(uri)) {
			try {
				super.endElement(uri, localName, qName);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
			}
			//Get the end tag to recreate the xml string
			Xmlremake += "</" + qName + ">";
		}
	}

	public void characters(char[] chars, int start, int length) {
		String Result = "Characters:    \"";
		String ResultNoBlank = "";
		boolean showChar = false;
		// Drops backslash, double quote, newline, CR and tab, and keeps spaces. Text holding
		// nothing else adds nothing to Xmlremake. For example, space, a, tab, b, newline gives "
		// ab".
		for (int i = start; i < start + length; i++) {
			switch (chars[i]) {
			case '\\':
				break;
			case '"':
				break;
			case '\n':
				break;
			case '\r':
				break;
			case '\t':
				break;
			case ' ':
				ResultNoBlank += " ";
				break;
			default:
				ResultNoBlank += chars[i];
				Result += chars[i];
				showChar = true;
				break;
			}
		}
		if (showChar) {
			Result += "\"\n";
			System.out.print(Result);
			Xmlremake += escapeXml(ResultNoBlank);
		}
	}

	/**
	 * Null gives an empty string. The five XML special characters become entities, so a<b becomes
	 * a&lt;b and rebuilt attribute values keep their quoting.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	public void error(SAXParseException exception) {
		System.out.println("error : " + exception);
		if (test) {
			execsend.clupdate(XmlTest, "4", "SAXParseException : "
					+ exception);
		}
		SaxParser.status = 1;

	}

	public void fatalError(SAXParseException exception) {
		System.out.println("fatalError : " + exception);
		if (test) {
			execsend.clupdate(XmlTest, "4", "SAXParseException : "
					+ exception);
		}
		SaxParser.status = 1;

	}

	/**
	 * Warnings count as failures too: status becomes 1 and, in test mode, code 4 is reported.
	 */
	public void warning(SAXParseException exception) {
		System.out.println("warning : " + exception);
		if (test) {
			execsend.clupdate(XmlTest, "4", "SAXParseException : "
					+ exception);
		}
		SaxParser.status = 1;

	}
		
}
