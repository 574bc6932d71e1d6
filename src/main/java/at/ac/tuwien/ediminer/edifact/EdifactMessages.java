package at.ac.tuwien.ediminer.edifact;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A collection of EdifactMessages.
 */
public class EdifactMessages extends Vector<EdifactMessage> implements Serializable {

	public static interface ProgressCallback {
		/**
		 * Callback, which is called during processing
		 * 
		 * @param percentage
		 *            the current progress
		 */
		void callback(float percentage);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Serialization of this collection is not supported.
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		throw new NotSerializableException("Won't serialize this.");
	}

	/**
	 * Serialization of this collection is not supported.
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// NotSerializableException reaches toDisk, which prints it and does not pass it on.
		throw new NotSerializableException("Won't serialize this.");
	}

	

	/**
	 * A null filter lets every message type through. Otherwise types are matched by exact equals
	 * against the array's entries.
	 */
	protected String[] messageTypesFilter = null; // filter message type, default null = no filter
	/**
	 * Sorts this collection. Note: EdifactMessages extends Vector; every
	 * method which operates on a Vector implicitly operates this on this
	 * object. See EdifactMessage.compareTo() to learn how messages are sorted.
	 * 
	 * @return the sorted EdifactMessages
	 */
	public EdifactMessages sortByDate() {
		// Sorts in place. Arrays.sort is stable for objects, so messages with equal timestamps
		// keep their insertion order.
		EdifactMessage[] msgs = this.toArray(new EdifactMessage[0]);
		Arrays.sort(msgs);
		this.clear();
		this.addAll(Arrays.asList(msgs));

		return this;
	}

	
	/**
	 * 
	 * @param messageTypes
	 */
	public void setMessageTypeFilter(String[] messageTypes) {
		this.messageTypesFilter = messageTypes;
	}


	/**
	 * Writes the collection to disk
	 * 
	 * @param f
	 *            File descriptor
	 */
	public void toDisk(File f) {
		try {
			FileOutputStream f_out = new FileOutputStream(f);
			try {
				ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
				obj_out.writeObject(this);
				obj_out.close();
			} finally {
				f_out.close();
			}
		} catch (Exception e) {
			// Errors are printed, not thrown, so callers get no signal that the write failed.
			e.printStackTrace();
		}
	}

	/**
	 * Reads a collection from disk
	 * 
	 * @param f
	 *            File descriptor
	 * @return the collection
	 */
	public static EdifactMessages fromDisk(File f) {
		try {
			FileInputStream f_in = new FileInputStream(f);
			try {
				ObjectInputStream obj_in = new ObjectInputStream(f_in);
				Object obj = obj_in.readObject();
				obj_in.close();
				return (EdifactMessages) obj;
			} finally {
				f_in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null on any read or cast failure.
		return null;
	}

	/**
	 * Correlates the messages based on the value of the given compound key
	 * 
	 * @param concept
	 *            an XPath identifying the full key.
	 * @return a result table of keys and EdifactMessages with it.
	 */
	public Hashtable<String, EdifactMessages> correlateBy(final String concept) {
		return this.correlateBy(concept, new ProgressCallback() {
			@Override
			public void callback(float percentage) {
			}
		});
	}

	/**
	 * Correlates the messages based on the value of the given compound key
	 * 
	 * @param concept
	 *            an XPath identifying the full key.
	 * @param progress
	 *            a progress callback that is called during the processing.
	 * @return a result table of keys and EdifactMessages with it.
	 */
	public Hashtable<String, EdifactMessages> correlateBy(final String concept,
			ProgressCallback progress) {
		Hashtable<String, EdifactMessages> clusters = new Hashtable<String, EdifactMessages>();
		int c = 0;
		int n = this.size();
		List<String> messageTypesFilterList = messageTypesFilter == null ? null :Arrays.asList(messageTypesFilter);
		for (EdifactMessage m : this) {
			// Progress is reported before each message, so values run from 0 up to (n-1)/n and
			// never reach 1. For example, n=4 gives 0, 0.25, 0.5 and 0.75. An empty collection
			// makes no calls.
			progress.callback((float) c / (float) n);
			c++;
			
			if (messageTypesFilter != null && (!messageTypesFilterList.contains(m.getMessageType()))){
				continue;
			}
				
			// A message with several key values joins several clusters. The contains check keeps
			// it from being added twice when a value repeats in its own result.
			String[] keys = m.getConcept(concept);
			// getConcept must return at least one element, since only the first entry is checked.
			if (!keys[0].equals("(unknown)")) {
				for (String key : keys) {
					if (clusters.containsKey(key)) {
						if (!clusters.get(key).contains((m)))
							clusters.get(key).add(m);
					} else {
						EdifactMessages newCluster = new EdifactMessages();
						newCluster.add(m);
						clusters.put(key, newCluster);
					}
				}
			}
		}
		return clusters;
	}

	/**
	 * Reads a list of EDIFACT files and converts them into individual EDIFACT
	 * messages that are returned as a new collection. This methods assumes that
	 * every file in the folder is an EDIFACT file.
	 * 
	 * @param folder
	 *            the directory holding the files
	 */
	public static EdifactMessages readFromFolder(File folder)
			throws IOException {
		return EdifactMessages.readFromFolder(folder,
				new ProgressCallback() {
					@Override
					public void callback(float percentage) {
					}
				});
	}
	
	public static EdifactMessages readCSV(String csvfile)
			throws IOException {
		return EdifactMessages.readCSV(csvfile,
				new ProgressCallback() {
					@Override
					public void callback(float percentage) {
					}
				});
	}
	  

	/**
	 * Reads a list of EDIFACT files and converts them into individual EDIFACT
	 * messages that are returned as a new collection. This methods assumes that
	 * every file in the folder is an EDIFACT file.
	 * 
	 * @param folder
	 *            the directory holding the files
	 * @param progress
	 *            a progress callback that is called during the processing.
	 */
	public static EdifactMessages readFromFolder(File folder,
			ProgressCallback progress) throws IOException {
		EdifactMessages messages = new EdifactMessages();
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a readable directory. An empty directory
		// gives an empty collection instead.
		if (files == null) {
			throw new IOException("No files in folder '" + folder + "' found");
		}
		int c = 0;
		int n = files.length;
		for (File f : files) {
			progress.callback((float) c / (float) n);
			c++;

			System.out.println("Importing EDIFACT file " + f.toString());

			try {
				// strip line breaks
				String content = FileUtil.readFileAsString(f).replaceAll(
						"[\\n\\r]", "");

				// getBytes uses the platform default charset.
				EdifactInterchange interchange = new EdifactInterchange(
						content.getBytes());

				String sender = interchange.getSender();
				String receiver = interchange.getReceiver();
				Date interchangeTimestamp = interchange
						.getInterchangeTimestamp();

				EdiXml ediXml = interchange.getXml();

				// Split into multiple XMLs and
				// create single edifact messages

				int cc = 0;
				for (EdiXml individual : ediXml
						.getIndividualMessages()) {
					cc++;
					EdifactMessage message = new EdifactMessage(individual, sender,
							receiver, interchangeTimestamp);
					messages.add(message);
					System.out.println(cc + " "
							+ message.getMessageType() + "%"
							+ message.getConcept("messageReferenceNumber"));

				}
			} catch (Exception e) {
				System.err.println("Import of file " + f
						+ " failed. Skipped.");
				e.printStackTrace();
			}
		}
		return messages;
	}
	
	public static EdifactMessages readCSV(String csvfile, 
			ProgressCallback progress) throws IOException {
		EdifactMessages messages = new EdifactMessages();
		File csv=new File(csvfile);
		try {
			System.out.println("Importing CSV file " + csv.toString());

			String content = FileUtil.readFileAsString(csv);


			BufferedReader br = new BufferedReader(new StringReader(content));
			String headersLine = br.readLine();//headers
			
			// TODO: DOUBLE CHECK IF DELIMITER OF HEADER AND DATA IS EQUAL! 
			String[] headers= headersLine.split(",");
			int cc = 0;

			String line;
			while ((line = br.readLine()) != null){
				cc++;
				// Empty trailing fields are kept, so every header has its field.
				String[] data = line.split(",", -1);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Column 2 must hold a timestamp in "yyyy-MM-dd HH:mm:ss" form.
				Date timestamp = sdf.parse(data[2]);
				 				
				// Every CSV row gets the same fixed sender and receiver.
				String sender="IANUS";
				String receiver="IANUS";
				
				EdifactMessage message = new EdifactMessage(headers, data, sender,
						receiver, timestamp);
				messages.add(message);
				System.out.println(cc + " "
						+ message.getMessageType() );


				}
			return messages;
			}
		
		catch (Exception e) {
			// A row that can't be read stops the import, and the caller is told.
			throw new IOException("Import of file " + csv
					+ " failed", e);
		}
	}
	
}
