/*
 * Models one publication issue with volume, issue number, sort order, date and file locations,
 * plus comparators for ordering issues and dotted number strings. The URL-based constructor
 * derives uniqueid from the URL's hash code. Both the cover image path and the property XML path
 * are built from issuePath plus that id, so changing issuePath moves where both are looked up.
 */
package com.zalnolin.jreader.controls;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class JRIssue {
	/**
	 * Orders "major.minor" strings by descending number, parsed from the parts before and after
	 * the first dot. For example, "3.1" sorts before "2.9", and "2.10" sorts before "2.9". Both
	 * strings need a numeric major part, and they also need a numeric minor part whenever the
	 * majors are equal.
	 */
	public static Comparator<String> ComparatorCover = (jrIssue, t1) -> {
		int returnValue = -1;
		int prewVolume = Integer.parseInt(jrIssue.split("\\.")[0]);
		int volume = Integer.parseInt(t1.split("\\.")[0]);
		if (prewVolume == volume){
			prewVolume = Integer.parseInt(jrIssue.split("\\.")[1]);
			volume = Integer.parseInt(t1.split("\\.")[1]);
			returnValue = prewVolume == volume ? 0 : volume > prewVolume ? 1 : -1;
		}else{
			returnValue = volume > prewVolume ?  1 : -1;
		}
		return returnValue;
	};
	public static Comparator<String> ComparatorNOTCHANGE = (jrIssue, t1) -> {
		int returnValue = 1;

		return returnValue;
	};


	protected final String dateFormat = "MMMM yyyy";
	protected int volumeNumber, issueNumber, sortOrder;
	protected String issueUrl, title, description, issuePath, blurb, uniqueid;
	protected float downloadSize;
	protected Date date;

	protected JRIssue(){
        //Nothing to do here
    }

    public JRIssue(String issueUrl, String issuePath, String title) {
        this.issuePath = issuePath;
        this.issueUrl = issueUrl;
        this.title = title;

        // Equal URLs give equal ids, so two issues from the same URL share their cover and
        // property files.
        uniqueid = String.valueOf(issueUrl.hashCode());
    }


    public int getVolumeNumber() {
        return volumeNumber;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public String getUniqueid() {
        return uniqueid;
    }

	public String getTitle() {
		return title;
	}

    public String getDescription() {
        return description;
    }

  
    public Date getDate() {
        return date;
    }

    public String getIssuePath() {
        return issuePath;
    }

    public void setIssuePath(String issuePath) {
        this.issuePath = issuePath;
    }

	public float getDownloadSize() {
		return downloadSize;
	}

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }


    public File getCover() {
        return new File(issuePath, uniqueid + ".png");
    }

    public String getPathToProperty() {
        return issuePath + "/" + uniqueid + ".xml";
    }


	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/*
	 * Comparator to sort 'issues' by descending volume and issue number, then sort order, date and title.
	 */
	public static java.util.Comparator<JRIssue> COMPARATOR = new java.util.Comparator<JRIssue>() {
		public int compare(JRIssue jrIssue, JRIssue t1) {

			if (jrIssue.volumeNumber != t1.volumeNumber) {
				// Higher volume number sorts first.
				return t1.volumeNumber < jrIssue.volumeNumber ? -1 : 1;
			} else if (jrIssue.issueNumber != t1.issueNumber) {
				// Same volume - Higher issue number sorts first.
				return t1.issueNumber < jrIssue.issueNumber ? -1 : 1;
			} else if (jrIssue.sortOrder != t1.sortOrder) {
				// Unlike volume and issue number, a lower sort order comes first, so 1 sorts
				// before 3.
				return t1.sortOrder > jrIssue.sortOrder ? -1 : 1;
			} else {
				// Reached only when volume, issue number and sort order all tie, and then both
				// dates are dereferenced, so both must be set.
				if (jrIssue.date.compareTo(t1.date) != 0) {
					// Same issue: More recent date sorts first.
					return t1.date.compareTo(jrIssue.date);
				} else {
					// Same date: sort alphabetically
					if (!jrIssue.title.equals((t1.title))) {
						return jrIssue.title.compareTo((t1.title));
					} else {
						return 0;
					}
				}
			}
		}

	};

	public  String getDateFormat(){
		return dateFormat;
	}
}
