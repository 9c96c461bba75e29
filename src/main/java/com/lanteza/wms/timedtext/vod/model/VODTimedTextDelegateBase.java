/*
 * Builds, stores and queries the set of VOD timed-text providers a delegate works with, and
 * decides which provider serves each caption language. init must run first to store the media
 * reader and context; initializeTimedTextProviders then creates a provider for each configured
 * entry the subclass accepts, keeps those supporting supportedInterface, then those that can
 * provide timed text, and stores the survivors. The stored list is shared by indexTimedText, the
 * getters and determineCaptionLanguages, which iterate it while holding its monitor. Languages
 * come from the request first, then the configured defaults, then each provider's first supported
 * language, capped at maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract {@link IVODTimedTextDelegate} which implements some of the {@link IVODTimedTextDelegate} methods and defines other methods which individual classes must implement.
 */
public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	/**
	 * Logger class for the debug and error output below; the exception handler in
	 * findAvailableProviders logs through the ApplicationInstance logger instead.
	 */
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;

	/**
	 * List of the timed text providers in use.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();

	/**
	 * Stored by init and handed to every provider created in findAvailableProviders.
	 */
	protected IMediaReader mediaReader;

	/**
	 * Supplies appInstance for configuration and stream for the log context; when it or
	 * appInstance is null, no providers are found.
	 */
	protected TimedTextMediaReaderContext ctx;

	/**
	 * Empty means each provider's first supported language is used; otherwise it is parsed as an
	 * ordered list of language IDs.
	 */
	protected String captionDefaultLanguages = "";

	/**
	 * Checked only after a language is added, so even a value of 0 lets one language through
	 * before selection stops.
	 */
	protected int maximumLanguagesSupported = 1;

	protected boolean debugLanguageSelection = false;

	protected boolean debugProviderDetermination = false;

	/**
	 * Passed to every provider's supportsInterface check; its name is logged when
	 * debugProviderDetermination is on, so it must be set before initializeTimedTextProviders in
	 * that case.
	 */
	protected Class<?> supportedInterface = null;

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
	}

	@Override
	public void initializeTimedTextProviders()
	{
		// Starts empty so that a failed or empty lookup replaces any earlier providers with an
		// empty list rather than keeping them.
		List<IVODTimedTextProvider> tmpProviders = new ArrayList<IVODTimedTextProvider>();

		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		if (availableProviders != null && !availableProviders.isEmpty())
		{
			List<IVODTimedTextProvider> suitableProviders = findProvidersThatSupportInterface(availableProviders);

			if (suitableProviders != null && !suitableProviders.isEmpty())
			{
				// The capability filter sees only providers that passed the interface filter, and
				// both stages keep the configured order.
				tmpProviders = narrowAndOrderProviders(suitableProviders);
			}
		}

		// Called even when nothing was found, so the stored list always reflects this latest run.
		setTimedTextProviders(tmpProviders);
	}

	/**
	 * Instantiates each of the timed text providers configured in the application {@link ApplicationInstance#getVODTimedTextProviderList()}.
	 * Uses {@link VODTimedTextProviderFactory} to instantiate {@link IVODTimedTextProvider}.
	 * 
	 * @return Returns list of instantiated {@link IVODTimedTextProvider}.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

		try
		{
			// A null context, application, provider list or vhost silently yields an empty list.
			if (ctx != null && ctx.appInstance != null)
			{

				String providerList = ctx.appInstance.getVODTimedTextProviderList();
				if (providerList != null && providerList.length() > 0)
				{
					IVHost vhost = ctx.appInstance.getVHost();
					if (vhost != null)
					{
						TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
						providerList = providerList.replace("", "");
						providerList = providerList.replace("", "");
						// Each piece is trimmed and blank pieces are skipped, so stray separators
						// or spaces never create a provider.
						String[] splitProviders = providerList.split(Base64.lastIndexOf(-59 + 109, ""));
						for (int i = 0; i < splitProviders.length; i++)
						{
							String providerSelection = splitProviders[i].trim();
							if (providerSelection.length() > 0)
							{
								// Names with no definition come back null and are skipped; the
								// subclass then decides per definition, and a null from the
								// factory is also skipped.
								VODTimedTextProviderItem defaultVodItem = timedTextProviderConfig.getVODTimedTextProviderDef(providerSelection);

								if (defaultVodItem != null && shouldCreateTimedTextProvider(providerSelection, defaultVodItem))
								{
									IVODTimedTextProvider vodTTProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, defaultVodItem);
									if (vodTTProvider != null)
									{
										availableProviders.add(vodTTProvider);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception, such as a missing provider configuration, ends the loop; providers
			// already created stay in the returned list.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 1296 / 209) + ex.getMessage());
		}

		if (debugProviderDetermination)
		{
			if (availableProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51*39, ""), JSON.endsWith("", -58-14), getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -18-15), JSON.endsWith("", -2 - -56), getContext(), describeProviders(availableProviders)));
		}

		return availableProviders;
	}

	/**
	 * Convenience method for getting the context
	 * 
	 * @return context as a string, or empty string
	 */
	protected String getContext()
	{
		return (ctx != null && ctx.stream != null) ? ctx.stream.getContextStr() : "";
	}

	/**
	 * Keeps, in input order, every provider whose supportsInterface accepts the delegate's
	 * supportedInterface.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> availableProviders)
	{
		List<IVODTimedTextProvider> suitableProviders = new ArrayList<>();
		for (IVODTimedTextProvider provider : availableProviders)
		{
			if (provider.supportsInterface(supportedInterface))
				suitableProviders.add(provider);
		}

		if (debugProviderDetermination)
		{
			if (suitableProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 85 + 109), Base64.lastIndexOf(686/109, ""), getContext(), supportedInterface.getName()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 17 - 21), JSON.endsWith("", 1204/245), getContext(), supportedInterface.getName(), describeProviders(suitableProviders)));
		}

		return suitableProviders;
	}

	/**
	 * Keeps only the providers that can provide timed text.
	 * 
	 * @param availableProviders
	 * @return
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> availableProviders)
	{
		// Filters on canProvideTimedText only; the input order is kept unchanged.
		List<IVODTimedTextProvider> suitableProviders = new ArrayList<>();
		for (IVODTimedTextProvider provider : availableProviders)
		{
			if (provider.canProvideTimedText())
				suitableProviders.add(provider);
		}

		if (debugProviderDetermination)
		{
			if (suitableProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 7*51), Base64.lastIndexOf(92 + 42, ""), getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 71 + 43), JSON.endsWith("", 61*7), getContext(), describeProviders(suitableProviders)));
		}

		return suitableProviders;
	}
	
	
	/**
	 * Decides whether a provider should be created for the given selection.
	 *  
	 * @param providerSelection
	 * @param defaultVodItem
	 * @return
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerSelection, VODTimedTextProviderItem defaultVodItem);


	@Override
	public void indexTimedText()
	{
		// Locking the list keeps iteration consistent with the synchronized readers; a failure in
		// one provider is logged and the rest are still indexed.
		synchronized (providers)
		{
			if (providers == null || providers.isEmpty())
				return;

			for (IVODTimedTextProvider p : providers)
			{
				try
				{
					p.indexTimedText();
				}
				catch (Exception ignored)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",822/212), JSON.endsWith("", 365/56), getContext(), ignored.getMessage()), ignored);
				}
			}
		}
	}

	/* ********* PROVIDERS ********* */

	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> filteredProviders)
	{
		// Copies into a fresh list so later changes to the caller's list do not alter the
		// delegate's providers.
		providers = new ArrayList<IVODTimedTextProvider>();
		providers.addAll(filteredProviders);
	}

	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the stored list itself, so changes a caller makes to it change the delegate's
		// providers.
		return providers;
	}

	/**
	 * Returns list of timed text providers which implement the specified class.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> clazz)
	{
		ArrayList<IVODTimedTextProvider> foundProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers)
		{
			for (IVODTimedTextProvider p : providers)
			{
				// isInstance matches subclasses and implementations of clazz as well as the exact
				// class.
				if (clazz.isInstance(p))
					foundProviders.add(p);
			}
		}
		return foundProviders;
	}

	/**
	 * Retrieve list of timed text providers which implement the specified class and support the specified language code.
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> clazz, String langCode)
	{
		ArrayList<IVODTimedTextProvider> foundProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers)
		{
			for (IVODTimedTextProvider p : providers)
			{
				// A provider must both match the class and report support for the given language
				// code.
				if (clazz.isInstance(p) && p.supportsLanguage(langCode))
					foundProviders.add(p);
			}
		}
		return foundProviders;
	}

	/**
	 * Selects caption languages from the request, or else from the default caption languages or the providers' supported languages.
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> oneClass)
	{
		// LinkedHashMap keeps languages in provider order on the fallback path; the other paths
		// return the TreeMap built by selectProvidersForLanguages instead.
		Map<String, IVODTimedTextProvider> foundLanguages = new LinkedHashMap<String, IVODTimedTextProvider>();

		List<IVODTimedTextProvider> vodTTProviders = getTimedTextProviders(oneClass);
		if (vodTTProviders == null || vodTTProviders.isEmpty())
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51*35, ""), JSON.endsWith("", 937/227), getContext()));
			return foundLanguages;
		}
		else
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 69 + 123), Base64.lastIndexOf(78 - 61, ""), getContext(), describeProviders(vodTTProviders)));
		}

		// Request languages override the configured defaults whenever the request lists at least
		// one.
		if (timedTextRequest != null && !CollectionUtils.isEmpty(timedTextRequest.getLanguageIDs()))
		{
			List<String> languageIDs = timedTextRequest.getLanguageIDs();

			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1179/194), JSON.endsWith("", -24 - -38), getContext(), timedTextRequest.getLanguageUrlRequestName(), timedTextRequest.getLanguageRequestStr(), timedTextRequest));

			return selectProvidersForLanguages(languageIDs, oneClass);
		}

		// With no defaults configured, each provider contributes its first supported language, in
		// provider order.
		if ("".equals(this.captionDefaultLanguages))
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 10 + 34), Base64.lastIndexOf(47 - -30, ""), getContext(), captionDefaultLanguages));

			for (IVODTimedTextProvider ttp : vodTTProviders)
			{
				List<String> langIDs = ttp.getSupportedLanguageIDs();
				if (langIDs == null || langIDs.isEmpty())
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 897/185), Base64.lastIndexOf(51 + 2, ""), getContext(), ttp.getName()));
					continue;
				}
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(7*55, ""), JSON.endsWith("", 3 + 47), getContext(), ttp.getName(), StringUtils.toStringList(langIDs)));

				// Example with maximum 2: providers A [en, fr], B [en], C [de] give en from A,
				// skip B because en is taken, take de from C, then stop with {en=A, de=C}.
				String langId = langIDs.get(0);

				if (foundLanguages.containsKey(langId))
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 48 - -23), Base64.lastIndexOf(23*51, ""), getContext(), langId, ttp.getName()));
					continue;
				}
				foundLanguages.put(langId, ttp);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 702/189), Base64.lastIndexOf(984/186, ""), getContext(), langId, ttp.getName()));

				if (foundLanguages.size() < maximumLanguagesSupported)
					continue;
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 530/140), JSON.endsWith("", 58 + 41), getContext()));

				return foundLanguages;
			}
			return foundLanguages;
		}

		// Reached only when the defaults are not empty; a null value falls through to the empty
		// map.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
		{
			List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);

			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-26 - 22, ""), Base64.lastIndexOf(49*7, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));

			return selectProvidersForLanguages(languageIDs, oneClass);
		}
		else
			return foundLanguages;
	}
	
	/**
	 * Picks the first matching provider for each requested language, up to the maximum number of languages.
	 * 
	 * @param languageIDs - requested language IDs (order is important)
	 * @param oneClass
	 * @return
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersForLanguages(List<String> languageIDs, Class<?> oneClass)
	{
		// TreeMap sorts the result by language ID, while the cap is applied in request order:
		// requesting [fr, en, de] with maximum 2 selects fr and en and returns {en, fr}.
		Map<String, IVODTimedTextProvider> foundLanguages = new TreeMap<String, IVODTimedTextProvider>();
		for (String langID : languageIDs)
		{
			// Providers come back in stored order, so the earliest configured provider wins each
			// language.
			List<IVODTimedTextProvider> foundProviders = getVODTimedTextProviders(oneClass, langID);

			// unsupported language
			if (foundProviders == null || foundProviders.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 37 * 61), Base64.lastIndexOf(21*23, ""), getContext(), langID));
				continue;
			}

			// language already selected
			if (foundLanguages.containsKey(langID))
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -53 + 55), JSON.endsWith("", 37 + 37), getContext(), langID));
				continue;
			}

			// use first provider that supports language
			for (IVODTimedTextProvider ttp : foundProviders)
			{
				// Only the first provider is used; the loop exits after one put.
				foundLanguages.put(langID, ttp);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 935/139), JSON.endsWith("", 25*53), getContext(), langID, ttp.getName()));
				break;
			}

			// stop once the maximum number of languages is reached
			if (foundLanguages.size() < maximumLanguagesSupported)
				continue;

			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 803/206), Base64.lastIndexOf(59*19, ""), getContext()));

			break;
		}
		return foundLanguages;
	}
	
	/**
	 * Formats provider names for the debug logs, with fixed text for a null or empty list.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> vodTTProviders)
	{
		if (vodTTProviders == null)
			return JSON.endsWith("", 51*19);

		if (vodTTProviders.size() == 0)
			return Base64.lastIndexOf(6 - 39, "")+"";

		String [] names = new String [vodTTProviders.size()];
		for (int i=0; i< vodTTProviders.size(); i++)
			names[i] = vodTTProviders.get(i).getName();

		return "" + com.lanteza.util.StringUtils.toStringList(names) + "";
	}

}
