/*
 * Keeps a record of which documents are complete, stores it as a JSON file and reconciles it with
 * the server. getInstance creates one shared tracker and loads it. load reads the file once and
 * then calls sync, which uploads pending local changes if there are any and otherwise downloads
 * the server list. setCompletion updates the sets, saves and uploads; a successful upload clears
 * the confirmed ids and then downloads, merging the server's complete ids. The three sets are
 * shared state guarded by the tracker's monitor, which the network callbacks also take.
 */
package com.zalnolin.touchpoint.model;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.TPDocumentCompletionResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionsResponseListener;
import com.zalnolin.touchpoint.net.TPDocumentCompletionRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDocumentCompletionTracker
{
	/**
	 * Creates the tracker on first call and loads it at once, so the returned instance has
	 * non-null sets and has already started its first sync.
	 */
	public static TPDocumentCompletionTracker getInstance()
	{
		if (instance == null)
		{
			instance = new TPDocumentCompletionTracker();
			instance.load();
		}
		return instance;
	}
	
	/**
	 * Moves the id into the matching set and out of the other, so after this call it is never in
	 * both. Marking it unsynchronized before save lets the change survive a restart and be re-sent
	 * if this upload fails or the device is offline.
	 */
	public synchronized void setCompletion(String documentIdentifier, boolean isComplete)
	{
		load();
		if (isComplete)
		{
			completeDocuments.add(documentIdentifier);
			incompleteDocuments.remove(documentIdentifier);
		}
		else
		{
			completeDocuments.remove(documentIdentifier);
			incompleteDocuments.add(documentIdentifier);
		}
		unsynchronizedDocuments.add(documentIdentifier);
		save();
		upload();
	}
	
	/**
	 * Returns true only for ids in the complete set; unknown ids and ids marked incomplete both
	 * read as false.
	 */
	public synchronized boolean getCompletion(String documentIdentifier)
	{
		load();
		return completeDocuments.contains(documentIdentifier);
	}
	
	/* Private Methods */
	private synchronized void load()
	{
		// A null complete set doubles as the not-loaded flag, so the file is read only on the
		// first call and later calls return at once. On any failure (missing file, bad JSON,
		// missing key) the exception is printed and the sets keep whatever was read before the
		// failure, possibly nothing.
		if (completeDocuments == null)
		{
			completeDocuments = new HashSet<String>();
			incompleteDocuments = new HashSet<String>();
			unsynchronizedDocuments = new HashSet<String>();
			try
			{
				String fileJSON = FMSFile.stringFromFile(new File(FMSFile.fileForDocuments(), kFileName));
				JSONObject jsonDocuments = new JSONObject(fileJSON);
				int version = jsonDocuments.getInt(kSchemaVersion);
				// Version 1 files stored only complete ids, under "document-ids", and each one is
				// also marked unsynchronized so it gets uploaded. Example:
				// {"schema-version":1,"document-ids":["a","b"]} gives complete {a,b}, incomplete
				// {} and unsynchronized {a,b}; the next save rewrites the file as version 2.
				if (version == 1)
				{
					JSONArray docIds = jsonDocuments.getJSONArray(kCompleteDocumentIdsV1);
					for (int i = 0; i < docIds.length(); i++)
					{
						String docId = docIds.getString(i);
						completeDocuments.add(docId);
					}
					unsynchronizedDocuments.addAll(completeDocuments);
				}
				// Version 2 and later read all three arrays; a missing array throws and leaves the
				// sets after it unread.
				if (version >= 2)
				{
					JSONArray docIds = jsonDocuments.getJSONArray(kCompleteDocumentIds);
					for (int i = 0; i < docIds.length(); i++)
					{
						String docId = docIds.getString(i);
						completeDocuments.add(docId);
					}
					docIds = jsonDocuments.getJSONArray(kIncompleteDocumentIds);
					for (int i = 0; i < docIds.length(); i++)
					{
						String docId = docIds.getString(i);
						incompleteDocuments.add(docId);
					}
					docIds = jsonDocuments.getJSONArray(kUnsynchronizedDocumentIds);
					for (int i = 0; i < docIds.length(); i++)
					{
						String docId = docIds.getString(i);
						unsynchronizedDocuments.add(docId);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Runs even when reading failed, so an empty or partial state still triggers an upload
			// or a download.
			sync();
		}
	}
	
	private synchronized void save()
	{
		// Does nothing before load has created the sets, so an unloaded tracker never overwrites
		// the file with empty arrays.
		if (completeDocuments != null)
		{
			try
			{
				JSONObject jsonDocuments = new JSONObject();
				// Always writes schemaVersion with all three arrays, indented by two spaces; write
				// errors are only printed.
				jsonDocuments.put(kSchemaVersion, schemaVersion);
				JSONArray docIds = new JSONArray(completeDocuments);
				jsonDocuments.put(kCompleteDocumentIds, docIds);
				docIds = new JSONArray(incompleteDocuments);
				jsonDocuments.put(kIncompleteDocumentIds, docIds);
				docIds = new JSONArray(unsynchronizedDocuments);
				jsonDocuments.put(kUnsynchronizedDocumentIds, docIds);
				String fileJSON = jsonDocuments.toString(2);
				FMSFile.saveStringToFile(new File(FMSFile.fileForDocuments(), kFileName), fileJSON);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private void upload()
	{
		// When offline nothing is sent; the ids stay in unsynchronizedDocuments and go out on a
		// later setCompletion or sync.
		if (FMSUtils.isOnline())
		{
			// Send copies holding only the entries not yet synchronized.
			final HashSet<String> tmpComplete = new HashSet<String>(completeDocuments);
			final HashSet<String> tmpIncomplete = new HashSet<String>(incompleteDocuments);
			
			// Example: complete {a,b}, incomplete {c} and unsynchronized {b,c} send complete {b}
			// and incomplete {c}; a is not sent again.
			tmpComplete.retainAll(unsynchronizedDocuments);
			tmpIncomplete.retainAll(unsynchronizedDocuments);
			TPProtocol.sendDocumentCompletionRequest(new TPDocumentCompletionRequest(tmpComplete, tmpIncomplete), new TPDocumentCompletionResponseListener()
					{
						@Override
						public void documentCompletionWasSuccessful(
								TPDocumentCompletionRequest request) 
						{
                            // Locks the tracker so this block excludes its synchronized methods.
                            synchronized (TPDocumentCompletionTracker.this)
                            {
                                // Only the ids that were sent are cleared, and only while their
                                // state still matches what was sent. An id changed again while
                                // the request was in flight stays unsynchronized.
                                for (String documentId : tmpComplete)
                                {
                                    if (completeDocuments.contains(documentId))
                                    {
                                        unsynchronizedDocuments.remove(documentId);
                                    }
                                }
                                for (String documentId : tmpIncomplete)
                                {
                                    if (incompleteDocuments.contains(documentId))
                                    {
                                        unsynchronizedDocuments.remove(documentId);
                                    }
                                }
                                // Once the server has them, sent incomplete ids leave the local
                                // incomplete set, so that set holds only incomplete marks still
                                // waiting for the server.
                                incompleteDocuments.removeAll(tmpIncomplete);
                                save();
                                // Called inside the lock after saving, so each successful upload
                                // is followed by a fetch of the server list.
                                download();
                            }
						}

						@Override
						public void documentCompletionDidFail(
								TPDocumentCompletionRequest request, 
								FMSWebserviceCommonResponsePayload error) 
						{
							// On failure the state is left as is, so the sent ids stay
							// unsynchronized for the next attempt.
							FMSLog.v("Failed to upload document completions: " + error.error.details);
						}
				
					});
		}
	}
	
	private void download()
	{
		if (FMSUtils.isOnline())
		{
			TPDocumentCompletionsRequest request = new TPDocumentCompletionsRequest();
			request.lastCheck = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, 
						kLastCheckPreference);
			// With no stored last-check time the request uses the date string of
			// FMSDate.distantPast().
			if (TextUtils.isEmpty(request.lastCheck))
			{
				request.lastCheck = FMSDate.stringFromDate(FMSDate.distantPast());
			}
			TPProtocol.sendDocumentCompletionsRequest(request, 
					new TPDocumentCompletionsResponseListener()
					{
						
						@Override
						public void documentCompletionsWasSuccessful(
								TPDocumentCompletionsRequest request,
								TPDocumentCompletionsResponse response) 
						{
                            // The stored last-check time is the device clock at the moment the
                            // response arrives, and it is written before the response is applied.
                            synchronized (TPDocumentCompletionTracker.this)
                            {
                                /* Update last check data locally */
                                FMSPreferences.setPreferenceString(
                                        FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                        kLastCheckPreference,
                                        FMSDate.stringFromDate(new Date()));

                                // The server list replaces the local complete set, except ids
                                // still in unsynchronizedDocuments, which are not sent yet.
                                completeDocuments.retainAll(unsynchronizedDocuments);
                                // A server id overrides a pending local change: an id marked
                                // incomplete locally but listed by the server becomes complete and
                                // is no longer unsynchronized. Example: complete {a,b},
                                // unsynchronized {b} and server list [c] leave complete {b,c}.
                                for (String documentId : response.documents)
                                {
                                    completeDocuments.add(documentId);
                                    incompleteDocuments.remove(documentId);
                                    unsynchronizedDocuments.remove(documentId);
                                }
                                save();
                            }
						}

						@Override
						public void documentCompletionsDidFail(
								TPDocumentCompletionsRequest request,
								FMSWebserviceCommonResponsePayload error) 
						{
							FMSLog.v("Failed to download document completions: " + error.error.details);
						}
				
					});
		}
	}
	
	/**
	 * Expects load to have created the sets, which getInstance ensures. Pending local changes take
	 * priority, and their successful upload then leads into download.
	 */
	public void sync()
	{
		if (!unsynchronizedDocuments.isEmpty())
		{
			upload();
		}
		else
		{
			download();
		}
	}

	/* Private Data */
	private static TPDocumentCompletionTracker instance = null;
	private static final String kFileName = "documentCompletion.json";
	private static final String kSchemaVersion = "schema-version";
	private static final String kCompleteDocumentIds = "complete";
	/**
	 * Read only from version 1 files; save never writes this key.
	 */
	private static final String kCompleteDocumentIdsV1 = "document-ids";
	private static final String kIncompleteDocumentIds = "incomplete";
	private static final String kUnsynchronizedDocumentIds = "unsynchronized";
	private static final String kLastCheckPreference = "tpDocumentCompletionsLastCheck";
	/**
	 * Version that save writes; load reads arrays only for version 1 or for 2 and above.
	 */
	private static final int schemaVersion = 2;
	
	/**
	 * Null until load runs, and load uses it as its loaded flag.
	 */
	private HashSet<String> completeDocuments = null;
	/**
	 * Ids marked incomplete locally whose mark the server has not yet confirmed; a successful
	 * upload removes them.
	 */
	private HashSet<String> incompleteDocuments = null;
	/**
	 * Ids changed locally and not yet confirmed by the server; they are saved to the file so
	 * pending changes survive restarts.
	 */
	private HashSet<String> unsynchronizedDocuments = null;
}
