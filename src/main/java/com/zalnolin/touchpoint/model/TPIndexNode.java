/*
 * Base type for entries in a content index, kept in one static registry keyed by identifier so
 * that repeated index loads update the same object. insertOrUpdateNode builds or refreshes a node
 * from JSON metadata, registers it with its library, rebuilds its asset list and starts the
 * thumbnail download. Availability comes from the node's own dependencies and, through its
 * categories, from whether a containing category is available; nodes sort by identifier.
 */
package com.zalnolin.touchpoint.model;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TPIndexNode implements Comparable<TPIndexNode> 
{
	public static TPIndexNode nodeWithIdentifier(String identifier)
	{
		if (nodes == null)
			nodes = new HashMap<String, TPIndexNode>();
		return nodes.get(identifier);
	}
	
	/**
	 * className must name a TPIndexNode subclass with an accessible no-argument constructor. Every
	 * failure is printed and caught: before lookup or creation the result is null, and after that
	 * the registered node is returned partly updated.
	 */
	public static TPIndexNode insertOrUpdateNode(JSONObject meta, JSONObject assetSizes, TPLibrary library, Class<?> className)
	{
		TPIndexNode node = null;
		
		try
		{
			// Missing "identifier", "title", "description" or "assets" keys throw, as does a
			// thumbnail whose size is missing from assetSizes.
			String identifier = meta.getString("identifier");
			node = nodeWithIdentifier(identifier); 
			if (node == null)
			{
				node = (TPIndexNode) className.newInstance();
				// The new node is registered before its fields are filled, so a later exception
				// leaves it in the registry.
				nodes.put(identifier, node);
			}
			node.identifier = identifier;
			node.setLibrary(library);
			
			node.title = meta.getString("title");
			node.metadata = meta.optJSONObject("metadata");
			node.detailedDescription = meta.getString("description");
			
			node.assets = new ArrayList<TPAsset>();
			JSONObject assetsMeta = meta.getJSONObject("assets");
			String thumbnailIdentifier = assetsMeta.optString("thumbnail");
			if (!TextUtils.isEmpty(thumbnailIdentifier))
			{
				TPAsset thumbnailAsset = TPAsset.assetWithName("thumbnail", "image", thumbnailIdentifier, 
						assetSizes.getLong(thumbnailIdentifier), library);
				node.assets.add(thumbnailAsset);	
				thumbnailAsset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityDefault, null, null, null);
			}
			
			// Keywords are replaced only when the array is present; an update without "keywords"
			// keeps the previous list.
			JSONArray keywords = meta.optJSONArray("keywords");
			if (keywords != null)
			{
				node.keywords = new ArrayList<String>();
				for (int i = 0; i < keywords.length(); i++)
				{
					String keyword = keywords.optString(i);
					if (keyword != null)
						node.keywords.add(keyword);
				}
			}
			// Dependencies and button style are reset on every update, so removing them from the
			// JSON removes them from the node.
			node.dependencies = null;
			JSONArray deps = meta.optJSONArray("deps");
			if (deps != null)
			{
				int numberOfDependencies = deps.length();
				// Using a LinkedHashSet preserves the order in which dependencies are added.
				node.dependencies = new LinkedHashSet<TPDependency>();
				for (int i = 0; i < numberOfDependencies; i++)
				{
					TPDependency dep = TPDependency.dependencyFromJSON(deps.getJSONObject(i));
					node.dependencies.add(dep);
				}
			}
			
			JSONObject buttonStyle = meta.optJSONObject("button");
			if (buttonStyle != null)
			{
				node.buttonStyle = new TPKnowledgeUIButtonStyle(buttonStyle, library, assetSizes);				
			}
			else
			{
				node.buttonStyle = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return node;
	}

	/**
	 * A node without its own style borrows the library's and caches it in the field, keeping that
	 * object until the next insertOrUpdateNode resets the field.
	 */
	public TPKnowledgeUIButtonStyle getButtonStyle()
	{
		if (buttonStyle == null)
		{
			buttonStyle = library.getButtonStyle();
		}
		return buttonStyle;
	}
	
	public String identifier()
	{
		return identifier;
	}
	
	public String title()
	{
		return title;
	}
	
	public JSONObject metadata()
	{
		return metadata;
	}
	
	public boolean shouldHideFromSearchResults()
	{
		// True only when metadata exists and its "hide-from-search-results" value reads as "true";
		// missing metadata or a missing key gives false.
		return metadata != null && metadata.optString("hide-from-search-results", "false").equals("true");
	}
	
	public String detailedDescription()
	{
		return detailedDescription;
	}
	
	/**
	 * Returns false unless a subclass overrides it, so nodes count as unread by default.
	 */
	public boolean isRead()
	{
		return false;
	}
	
	public boolean isUnread()
	{
		return !isRead();
	}
	
	public abstract boolean isCompletable();
	
	public abstract boolean isCompleted();
	
	public ArrayList<TPAsset> assets()
	{
		if (assets == null)
			assets = new ArrayList<TPAsset>();
		return assets;
	}
	
	public void addAsset(TPAsset asset)
	{
		assets().add(asset);
	}
	
	public TPLibrary library()
	{
		return library;
	}
	
	private void setLibrary(TPLibrary library)
	{
		this.library = library;
		this.library.addNode(this);
	}
	
	public Set<TPCategory> categories()
	{
		// The TreeSet orders categories, and detects duplicates, by TPCategory's own ordering.
		if (categories == null)
			categories = new TreeSet<TPCategory>();
		return categories;
	}
	
	public void addCategory(TPCategory category)
	{
		// Links both ways: the category gets this node first, then this node records the category.
		category.addItem(this);
		categories().add(category);
	}
	
	public void removeCategory(TPCategory category)
	{
		categories().remove(category);
		category.removeItem(this);
	}
	
	public boolean isVisible()
	{
		return false;
	}

	public ArrayList<String> getKeywords() 
	{
		if (keywords == null)
			keywords = new ArrayList<String>();
		return keywords;
	}
	
	/**
	 * Scans the assets field in order and returns the first asset with that name, or null if none
	 * matches.
	 */
	public TPAsset assetWithName(String assetName)
	{
		for (TPAsset asset : assets)
		{
			if (asset.name().equals(assetName))
			{
				return asset;
			}
		}
		return null;
	}
	
	public TPAsset thumbnail()
	{
		return assetWithName("thumbnail");
	}
	
	@Override
	public int compareTo(TPIndexNode node) 
	{
		return identifier().compareTo(node.identifier());
	}
	
	/**
	 * A null or empty dependency set counts as available; otherwise every dependency must be
	 * satisfied.
	 */
	public boolean isAvailable()
	{
		if (this.dependencies != null)
		{
			Set<TPDependency> dependencies = this.dependencies;
			for (TPDependency dependency : dependencies) 
			{
				if (!dependency.isSatisfied()) 
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Example: an available node in categories X and Y is ultimately available if X or Y is; an
	 * available node in no category always is; an unavailable node never is.
	 */
	public boolean isUltimatelyAvailable()
	{
		if (isAvailable())
		{
			if (categories().isEmpty())
			{
				return true;
			}
			else
			{
				for (TPCategory category : this.categories())
				{
					if (category.isUltimatelyAvailable())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Union of the strings each dependency reports; expects dependencies to be non-null, which
	 * hasDependencies can check first.
	 */
	public Set<String> getUnsatisfiedDependencies()
	{
		Set<String> unsatisfiedSet = new HashSet<String>();
		Set<TPDependency> dependencies = this.dependencies;
		for (TPDependency dependency : dependencies)
		{
			unsatisfiedSet.addAll(dependency.getUnsatisfiedDependencies());
		}
		return unsatisfiedSet;
	}

	public Set<TPDependency> getDependencies() {
		return dependencies;
	}

	protected void setDependencies(Set<TPDependency> dependencies) {
		this.dependencies = dependencies;
	}

	public boolean hasDependencies() {
		return dependencies != null && !dependencies.isEmpty();
	}

	/**
	 * Among unsatisfied dependencies, a behavior whose ordinal is below the current one replaces
	 * it, so the lowest ordinal under placeholder wins. If none does, including when all
	 * dependencies are satisfied or there are none, hidden is returned, so placeholder itself is
	 * never returned.
	 */
	public TPUnsatisfiedDependencyBehavior getUnsatisfiedBehavior() {
		TPUnsatisfiedDependencyBehavior behavior = TPUnsatisfiedDependencyBehavior.placeholder;
		if (dependencies != null) {
			for (TPDependency dependency : dependencies) {
				if (!dependency.isSatisfied()) {
					TPUnsatisfiedDependencyBehavior depBehavior = dependency.getUnsatisfiedDependencyBehavior();
					if (depBehavior.ordinal() < behavior.ordinal()) {
						behavior = depBehavior;
					}
				}
			}
		}
		if (behavior == TPUnsatisfiedDependencyBehavior.placeholder) {
			behavior = TPUnsatisfiedDependencyBehavior.hidden;
		}
		return behavior;
	}


	private TPLibrary library = null;
	private String identifier;
	private String title;
	private JSONObject metadata;
	private String detailedDescription;
	private ArrayList<TPAsset> assets;
	private Set<TPCategory> categories;
	private ArrayList<String> keywords;
	private TPKnowledgeUIButtonStyle buttonStyle = null;
	private Set<TPDependency> dependencies;
	
	/**
	 * One map for all libraries, keyed only by identifier, and created on first lookup.
	 */
	private static HashMap<String, TPIndexNode> nodes = null;
}
