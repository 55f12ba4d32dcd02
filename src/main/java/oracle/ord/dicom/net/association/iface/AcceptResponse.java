/*
 * The application's reply to an incoming association request, as one of two private subclasses
 * chosen by the factory. Accept holds the application context, the per-context results and user
 * info, plus a derived map from presentation context ID to transfer syntax. Reject holds the
 * A_ASSOCIATE_RJ result, source and reason. The base getters for both variants throw
 * UnsupportedOperationException and each subclass overrides only its own, so callers must branch
 * on getAccepted before using them.
 */
package oracle.ord.dicom.net.association.iface;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.A_ASSOCIATE_RJ;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextACItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;

public class AcceptResponse implements Association.MessageFromApp
{
	/**
	 * This is fixed by the subclass constructor: true for Accept and false for Reject.
	 */
	private final boolean	accepted;

	private AcceptResponse( boolean accepted )
	{
		this.accepted = accepted;
	}

	/**
	 * Arguments are not null-checked, but presContexts must be non-null because the Accept
	 * constructor iterates it immediately.
	 */
	public static AcceptResponse newAcceptInstance( ApplicationContextItem appContext, List<PresentationContextACItem> presContexts, UserInfoItem userInfo )
	{
		return new Accept(appContext, presContexts, userInfo);
	}

	public static AcceptResponse newRejectInstance( A_ASSOCIATE_RJ.Result result, A_ASSOCIATE_RJ.Source source, A_ASSOCIATE_RJ.Reason reason )
	{
		return new Reject(result, source, reason);
	}

	public boolean getAccepted()
	{
		return this.accepted;
	}

	/**
	 * This getter and the ones below throw unless a subclass overrides them. Accept overrides the
	 * four accept getters and Reject overrides the three reject getters.
	 */
	public ApplicationContextItem getApplicationContext()
	{
		throw new UnsupportedOperationException();
	}

	public List<PresentationContextACItem> getPresentationContexts()
	{
		throw new UnsupportedOperationException();
	}

	public Map<PresentationContextID, TransferSyntax> getPresentationContextMap()
	{
		throw new UnsupportedOperationException();
	}

	public UserInfoItem getUserInfo()
	{
		throw new UnsupportedOperationException();
	}

	public A_ASSOCIATE_RJ.Result getResult()
	{
		throw new UnsupportedOperationException();
	}

	public A_ASSOCIATE_RJ.Source getSource()
	{
		throw new UnsupportedOperationException();
	}

	public A_ASSOCIATE_RJ.Reason getReason()
	{
		throw new UnsupportedOperationException();
	}

	public Association.MessageFromAppType getType()
	{
		return Association.MessageFromAppType.ACCEPT_ASSOCIATION_RESPONSE;
	}

	private static class Accept extends AcceptResponse
	{
		private final ApplicationContextItem				appContext;
		private final java.util.List<PresentationContextACItem>	presContexts;
		private final UserInfoItem							userInfo;

		/**
		 * The map is built once from presContexts at construction, so later changes to that list
		 * are not reflected in it.
		 */
		private final Map<PresentationContextID, TransferSyntax>	pcMap;

		private Accept( ApplicationContextItem appContext, java.util.List<PresentationContextACItem> presContexts, UserInfoItem userInfo )
		{
			super(true);
			this.appContext		= appContext;
			this.presContexts	= presContexts;
			this.userInfo		= userInfo;

			// TreeMap keeps the keys in PresentationContextID natural order. If two items share an
			// ID, the later one overwrites the earlier in the map while the list keeps both.
			this.pcMap			= new TreeMap<PresentationContextID, TransferSyntax>();
			Iterator<PresentationContextACItem> iter = presContexts.iterator();
			while( iter.hasNext() )
			{
				PresentationContextACItem item = iter.next();
				this.pcMap.put( item.getPCID(), item.getTransferSyntax() );
			}
		}

		public ApplicationContextItem getApplicationContext()
		{
			return appContext;
		}

		public List<PresentationContextACItem> getPresentationContexts()
		{
			return presContexts;
		}

		public Map<PresentationContextID, TransferSyntax> getPresentationContextMap()
		{
			return this.pcMap;
		}

		public UserInfoItem getUserInfo()
		{
			return userInfo;
		}

		public String toString()
		{
			StringBuffer ret = new StringBuffer();

			ret.append("[ ");
			ret.append(this.getType().name());
			ret.append(" | ACCEPT | ");
			ret.append(this.getApplicationContext().toString());
			// Each presentation context item is printed in list order, each preceded by a bar
			// separator.
			Iterator<PresentationContextACItem> iter = this.getPresentationContexts().iterator();
			while( iter.hasNext() )
			{
				ret.append(" | ");
				ret.append(iter.next().toString());
			}
			ret.append(" | ");
			ret.append(this.getUserInfo().toString());
			ret.append(" ]");

			return ret.toString();
		}
	}

	private static class Reject extends AcceptResponse
	{
		private final A_ASSOCIATE_RJ.Result	result;
		private final A_ASSOCIATE_RJ.Source	source;
		private final A_ASSOCIATE_RJ.Reason	reason;

		/**
		 * There are no null checks here; null values simply print as "null" in toString.
		 */
		private Reject( A_ASSOCIATE_RJ.Result result, A_ASSOCIATE_RJ.Source source, A_ASSOCIATE_RJ.Reason reason )
		{
			super(false);
			this.result = result;
			this.source = source;
			this.reason = reason;
		}

		public A_ASSOCIATE_RJ.Result getResult()
		{
			return this.result;
		}

		public A_ASSOCIATE_RJ.Source getSource()
		{
			return this.source;
		}

		public A_ASSOCIATE_RJ.Reason getReason()
		{
			return this.reason;
		}

		public String toString()
		{
			return "[ " + this.getType().name() + " | REJECT | " + this.result + " | " + this.source + " | " + this.reason + " ]";
		}
	}

}
