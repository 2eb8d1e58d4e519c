/*
 * Turns a JSON object into an ActivityReportText.JsonButtonItem for DSL-JSON, either as a new
 * instance or bound onto one the caller supplies. configure registers one ButtonItemJsonReader as
 * both reader and binder, and read and bind both go through readObject, which checks the opening
 * brace and hands off to readMandatoryFields. That method reads keys quickly while they arrive in
 * the fixed order id, param, name, name_ext, confirmation_question, for_current_selection,
 * button_type. At the first key out of that order it passes control to readRemainingFields, which
 * accepts any key in any order. The two methods share only the reader's position: each leaves it
 * on the token after the value it read.
 */
package com.zaltavan.zaltavan;

import java.io.IOException;
import java.nio.charset.Charset;

import com.zaltavan.zaltavan.ActivityReportText.JsonButtonItem;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.NumberConverter;
import com.dslplatform.json.StringConverter;

public class _ActivityReportText$JsonButtonItem_DslJsonConverter implements Configuration {

	/**
	 * Encodes the expected key names into the byte arrays that wasLastName compares against.
	 */
	private final static Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(final DslJson settings) {
		Class<ActivityReportText.JsonButtonItem> type = ActivityReportText.JsonButtonItem.class;
		// The same reader instance is registered twice. It holds only final fields, so it keeps no
		// per-document state.
		ButtonItemJsonReader reader = new ButtonItemJsonReader(settings);
		// As binder it fills an instance the caller supplies; as reader it creates a fresh one.
		settings.registerBinder(type, reader);
		settings.registerReader(type, reader);
	}

	/**
	 * Keys missing from the input leave the target's fields untouched, which is what lets bind
	 * update an existing item in place.
	 */
	public static final class ButtonItemJsonReader implements JsonReader.ReadObject, JsonReader.BindObject {

		private final static byte[] idJson = "\"id\":".getBytes(utf8);
		/**
		 * These are the exact key bytes that confirm a weak-hash match in readMandatoryFields,
		 * which is needed because different names can share a weak hash.
		 */
		private final static byte[] idKey = "id".getBytes(utf8);
		private final static byte[] paramJson = ",\"param\":".getBytes(utf8);
		private final static byte[] paramKey = "param".getBytes(utf8);
		private final static byte[] nameJson = ",\"name\":".getBytes(utf8);
		private final static byte[] nameKey = "name".getBytes(utf8);
		private final static byte[] nameExtJson = ",\"name_ext\":".getBytes(utf8);
		private final static byte[] nameExtKey = "name_ext".getBytes(utf8);
		private final static byte[] confirmationQuestionJson = ",\"confirmation_question\":".getBytes(utf8);
		private final static byte[] confirmationQuestionKey = "confirmation_question".getBytes(utf8);
		private final static byte[] forCurrentSelectionJson = ",\"for_current_selection\":".getBytes(utf8);
		private final static byte[] forCurrentSelectionKey = "for_current_selection".getBytes(utf8);
		private final static byte[] buttonTypeJson = ",\"button_type\":".getBytes(utf8);
		private final static byte[] buttonTypeKey = "button_type".getBytes(utf8);

		private final boolean skipNulls;
		private final DslJson settings;

		public ButtonItemJsonReader(final DslJson settings) {
			this.skipNulls = !settings.omitDefaults;

			this.settings = settings;
		}

		/**
		 * Called with the reader just past a key name that broke the fixed order. The first switch
		 * handles that already-read name through getLastHash, and the loop then reads each further
		 * name with fillName, which returns its full hash. Unknown keys are skipped along with
		 * their values, and a repeated key overwrites the earlier value. Example: for
		 * {"param":"p","id":7}, the first name is not id, so it lands here; "param" is matched by
		 * its full hash, then the comma loop reads "id".
		 */
		private void readRemainingFields(final JsonReader reader, final JsonButtonItem instance, final int mask) throws IOException {
			switch (reader.getLastHash()) {
				/*buttonTypeHash*/case 1477279434:{
					// Each case steps from the colon to the value, reads it, then steps to the
					// following ',' or '}', so the loop test and the final brace check see the
					// right token.
					reader.getNextToken();
					instance.type = NumberConverter.deserializeInt(reader);
					reader.getNextToken();
			 	 } break;
				/*labelHash*/case -1925595674:{
					reader.getNextToken();
					instance.label = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				/*idHash*/case 926444256:{
					reader.getNextToken();
					// id uses the nullable long reader, so a JSON null here leaves id null.
					instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);
					reader.getNextToken();
			 	 } break;
				/*paramHash*/case 1309554226:{
					reader.getNextToken();
					instance.param = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				/*descriptionHash*/case 246947219:{
					reader.getNextToken();
					instance.description = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				/*messageHash*/case 1338976633:{
					reader.getNextToken();
					instance.message = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				/*tagHash*/case -156006506:{
					reader.getNextToken();
					instance.tag = StringConverter.READER.read(reader);
					reader.getNextToken();
			 	 } break;
				// For an unrecognized key, this steps onto its value and skips the whole value,
				// nested or not, so parsing resumes at the following ',' or '}'.
				default:
reader.getNextToken();
reader.skip();
			}
			// Each pass consumes one name and its value, continuing while a comma shows another
			// member follows.
			while (reader.last() == ',') {
				reader.getNextToken();
				switch(reader.fillName()){
					/*buttonTypeHash*/case 1477279434:{
						reader.getNextToken();
						instance.type = NumberConverter.deserializeInt(reader);
						reader.getNextToken();
					}
					break;
					/*labelHash*/case -1925595674:{
						reader.getNextToken();
						instance.label = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					/*idHash*/case 926444256:{
						reader.getNextToken();
						instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);
						reader.getNextToken();
					}
					break;
					/*paramHash*/case 1309554226:{
						reader.getNextToken();
						instance.param = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					/*descriptionHash*/case 246947219:{
						reader.getNextToken();
						instance.description = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					/*messageHash*/case 1338976633:{
						reader.getNextToken();
						instance.message = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					/*tagHash*/case -156006506:{
						reader.getNextToken();
						instance.tag = StringConverter.READER.read(reader);
						reader.getNextToken();
					}
					break;
					default:
reader.getNextToken();
reader.skip();
				}
			}
			// Anything other than '}' after the last value, such as a missing comma between
			// members, is reported here.
			if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
		}

		@Override
		public Object bind(JsonReader reader, Object target) throws IOException {
			// A target of another type fails this cast with ClassCastException before any JSON is
			// read.
			return readObject(reader, (JsonButtonItem)target);
		}

		/**
		 * Precondition: the reader's current token is the object's '{'. Returns the same instance
		 * it was given, now filled in.
		 */
		public JsonButtonItem readObject(final JsonReader reader, final JsonButtonItem instance) throws IOException {
			if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			readMandatoryFields(reader, instance);
			return instance;
		}

		/**
		 * Each step checks the cheap weak hash first and compares exact bytes only after that. On
		 * a match it reads the value into its field and moves to ',' or '}'. A '}' right after any
		 * value ends the object early, leaving the later fields as they were. Keys map to fields
		 * of other names: name to label, name_ext to tag, confirmation_question to message,
		 * for_current_selection to description, and button_type to type.
		 */
		public void readMandatoryFields(final JsonReader reader, final JsonButtonItem instance) throws IOException {
			// For an empty object {}, nothing is set.
			if (reader.last() == '}') {
				return;
			}
			// The first mismatch hands over to readRemainingFields, which processes the key
			// already read by its full hash, so no member is lost.
			if (reader.fillNameWeakHash() != 205 || !reader.wasLastName(idKey)) {
				readRemainingFields(reader, instance, 0);
				return;
			}
			reader.getNextToken();
			instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);

			// getNextToken both advances past the value and returns the new token, so this tests
			// directly for the end of the object.
			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 529 || !reader.wasLastName(paramKey)) {
				readRemainingFields(reader, instance, 1);
				return;
			}
			reader.getNextToken();
			instance.param = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 417 || !reader.wasLastName(nameKey)) {
				readRemainingFields(reader, instance, 2);
				return;
			}
			reader.getNextToken();
			instance.label = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 849 || !reader.wasLastName(nameExtKey)) {
				readRemainingFields(reader, instance, 3);
				return;
			}
			reader.getNextToken();
			instance.tag = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 2272 || !reader.wasLastName(confirmationQuestionKey)) {
				readRemainingFields(reader, instance, 4);
				return;
			}
			reader.getNextToken();
			instance.message = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 2254 || !reader.wasLastName(forCurrentSelectionKey)) {
				readRemainingFields(reader, instance, 5);
				return;
			}
			reader.getNextToken();
			instance.description = StringConverter.READER.read(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			//expecting another mandatory property
			if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
			reader.getNextToken();
			if (reader.fillNameWeakHash() != 1213 || !reader.wasLastName(buttonTypeKey)) {
				readRemainingFields(reader, instance, 6);
				return;
			}
			reader.getNextToken();
			instance.type = NumberConverter.deserializeInt(reader);

			if (reader.getNextToken() == '}') {
				return;
			}
			// Keys after the seventh fixed one go to readRemainingFields. The name is read first
			// because that method starts by dispatching the name already read.
			if (reader.last() == ',') {
				reader.getNextToken();
				final int name = reader.fillNameWeakHash();
				readRemainingFields(reader, instance, 7);
				return;
			}
			if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
		}

		@Override
		public JsonButtonItem read(final JsonReader reader) throws IOException {
			// A JSON null yields null rather than an empty item; otherwise a fresh JsonButtonItem
			// is filled.
			if (reader.wasNull()) return null;
			return readObject(reader, new JsonButtonItem());
		}
	}
}
