/*
 * Message to the application describing an incoming association request, and also the builder for
 * the reply to it. accept first checks the requested application context against the supported
 * set: an unsupported one yields an AbortRequest, and a supported one leads to a single pass over
 * the requested presentation contexts in order. Each context is marked accepted, abstract syntax
 * not supported, or transfer syntaxes not supported, based on acceptMap. Role selection and
 * extended negotiation entries are copied only for accepted abstract syntaxes. Everything is then
 * wrapped with freshly built user info into an AcceptResponse.
 */
package oracle.ord.dicom.net.association.iface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.AsynchronousOperationsWindowItem;
import oracle.ord.dicom.net.association.pdu.item.ImplementationClassUIDItem;
import oracle.ord.dicom.net.association.pdu.item.ImplementationVersionNameItem;
import oracle.ord.dicom.net.association.pdu.item.MaximumLengthItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextACItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.RoleSelectionItem;
import oracle.ord.dicom.net.association.pdu.item.SopClassExtendedNegotiationItem;
import oracle.ord.dicom.net.association.pdu.item.TransferSyntaxItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityACItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.ImplementationVersionName;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.option.Option;

public class AssociationIndication implements Association.MessageToApp
{
	private final ProtocolVersion				version;
	private final ApplicationEntityTitle		calling;
	private final ApplicationEntityTitle		called;
	private final ApplicationContextItem		aCtx;
	private final List<PresentationContextRQItem>	pCtx;
	private final UserInfoItem					info;

	private AssociationIndication( ProtocolVersion version, ApplicationEntityTitle calling, ApplicationEntityTitle called, ApplicationContextItem aCtx, List<PresentationContextRQItem> pCtx, UserInfoItem info )
	{
		this.version	= version;
		this.calling	= calling;
		this.called		= called;
		this.aCtx		= aCtx;
		this.pCtx		= pCtx;
		this.info		= info;
	}

	public static AssociationIndication newInstance( ProtocolVersion version, ApplicationEntityTitle calling, ApplicationEntityTitle called, ApplicationContextItem aCtx, List<PresentationContextRQItem> pCtx, UserInfoItem info )
	{
		if( version	== null ||
			calling	== null ||
			called	== null ||
			aCtx	== null ||
			pCtx	== null ||
			info	== null )
			throw new IllegalArgumentException();

		// At least one presentation context is required; an empty list throws just like a null
		// one.
		if( pCtx.size() < 1 )
			throw new IllegalArgumentException();

		return new AssociationIndication(version, calling, called, aCtx, pCtx, info);
	}

	/**
	 * This short form passes no async operations window, empty role selection and extended
	 * negotiation maps, and no user identity response.
	 */
	public Association.MessageFromApp accept( ImplementationClassUID icUID,
								  ImplementationVersionName icName,
								  Set<ApplicationContext> aCtxs,
								  Map<AbstractSyntax, Map<List<TransferSyntaxItem>, TransferSyntaxItem>> acceptMap,
								  Option<NumberValue<?>> maxLength )
	{
		return this.accept( icUID, icName, aCtxs, acceptMap, maxLength, Option.getNone(), Collections.<NumericUID, RoleSelectionItem>emptyMap(), Collections.<NumericUID, SopClassExtendedNegotiationItem>emptyMap(), Option.<UserIdentityACItem>getNone() );
	}

	/**
	 * A key is copied only if it is in from and not yet in to, so the first copy wins. Two
	 * accepted contexts with the same abstract syntax UID add that entry once.
	 */
	private static <K, V> void addIfExists( K key, Map<K, V> from, Map<K, V> to )
	{
		if( from.containsKey( key ) &&
			!to.containsKey( key ) )
		{
			to.put( key, from.get( key ) );
		}
	}

	public Association.MessageFromApp accept( ImplementationClassUID icUID,
								  ImplementationVersionName icName,
								  Set<ApplicationContext> aCtxs,
								  Map<AbstractSyntax, Map<List<TransferSyntaxItem>, TransferSyntaxItem>> acceptMap,
								  Option<NumberValue<?>> maxLength,
								  Option<AsynchronousOperationsWindowItem> asyncOpsWindow,
								  Map<NumericUID, RoleSelectionItem> roleSelection_in,
								  Map<NumericUID, SopClassExtendedNegotiationItem> extNeg_in,
								  Option<UserIdentityACItem> userIdAC )
	{
		ApplicationContextItem appCtx = aCtx;

		// An empty supported set is treated as a caller error rather than a reason to abort.
		if( aCtxs.isEmpty() )
			throw new IllegalArgumentException();

		// When the requested application context is not in the supported set, no presentation
		// contexts are examined and an abort request is returned instead of an accept response.
		if( !aCtxs.contains( appCtx.getValue() ) )
			return AbortRequest.newInstance();

		// These maps are fresh and start empty, so the reply carries entries only for abstract
		// syntaxes that were actually accepted, never everything the caller supplied.
		Map<NumericUID, RoleSelectionItem> roleSelection = new HashMap<NumericUID, RoleSelectionItem>();
		Map<NumericUID, SopClassExtendedNegotiationItem> extNeg = new HashMap<NumericUID, SopClassExtendedNegotiationItem>();

		List<PresentationContextACItem> pCtxs = new LinkedList<PresentationContextACItem>();
		boolean didAccept = false;
		Iterator<PresentationContextRQItem> iter = this.pCtx.iterator();
		while( iter.hasNext() )
		{
			// This local variable shadows the pCtx field and holds one requested context at a
			// time.
			PresentationContextRQItem pCtx = iter.next();

			AbstractSyntax aSyn = pCtx.getAbstractSyntax().getValue();

			List<TransferSyntaxItem> tSyns = pCtx.getTransferSyntaxes();

			// For both refusals the first requested transfer syntax fills the result's transfer
			// syntax slot. Each requested context must therefore list at least one transfer
			// syntax, or get(0) throws IndexOutOfBoundsException.
			if( !acceptMap.containsKey( aSyn ) )
			{
				pCtxs.add( PresentationContextACItem.newInstance( pCtx.getPCID(), PresentationContextACItem.Reason.ABSTRACT_SYNTAX_NOT_SUPPORTED, tSyns.get( 0 ) ) );
			}
			else
			{
				// The lookup key is the whole requested transfer syntax list, so under List
				// equality a match needs the same items in the same order. A request of [A, B]
				// matches an entry keyed [A, B] but not one keyed [B, A] or [A].
				TransferSyntaxItem tSyn = acceptMap.get( aSyn ).get( tSyns );

				if( tSyn == null )
				{
					pCtxs.add( PresentationContextACItem.newInstance( pCtx.getPCID(), PresentationContextACItem.Reason.TRANSFER_SYNTAXES_NOT_SUPPORTED, tSyns.get( 0 ) ) );
				}
				else
				{
					pCtxs.add( PresentationContextACItem.newInstance( pCtx.getPCID(), PresentationContextACItem.Reason.ACCEPTANCE, tSyn ) );

					addIfExists( aSyn.getUID(), roleSelection_in, roleSelection );
					addIfExists( aSyn.getUID(), extNeg_in, extNeg );

					didAccept = true;
				}
			}
		}

		// A missing maximum length is sent as 0. A missing async window or user identity response
		// is passed as null.
		final UserInfoItem userInfo = UserInfoItem.newInstance(	MaximumLengthItem.newInstance( maxLength.isNone() ? IntegerValue.valueOf( 0 ) : maxLength.getValue() ),
																ImplementationClassUIDItem.newInstance( icUID ),
																asyncOpsWindow.isNone() ? null : asyncOpsWindow.getValue(),
																roleSelection,
																ImplementationVersionNameItem.newInstance( icName ),
																extNeg,
																Collections.emptyMap(),
																null,
																userIdAC.isNone() ? null : userIdAC.getValue() );

		// Even when every presentation context was refused, an accept response is returned that
		// lists each refusal.
		AcceptResponse res = AcceptResponse.newAcceptInstance(appCtx, pCtxs, userInfo);

		return res;
	}

	public ProtocolVersion getProtocolVersion()
	{
		return version;
	}

	public ApplicationEntityTitle getCallingAE()
	{
		return calling;
	}

	public ApplicationEntityTitle getCalledAE()
	{
		return called;
	}

	public ApplicationContextItem getApplicationContext()
	{
		return aCtx;
	}

	public List<PresentationContextRQItem> getPresentationContexts()
	{
		return pCtx;
	}

	public UserInfoItem getUserInfo()
	{
		return info;
	}

	/**
	 * Presentation contexts are printed in request order between the application context and the
	 * user info.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append("[ ");
		ret.append(this.getType().name());
		ret.append(" | ");
		ret.append(this.getProtocolVersion().toString());
		ret.append(" | ");
		ret.append(this.getCallingAE().toString());
		ret.append(" | ");
		ret.append(this.getCalledAE().toString());
		ret.append(" | ");
		ret.append(this.getApplicationContext().toString());
		Iterator<PresentationContextRQItem> iter = this.getPresentationContexts().iterator();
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

	public Association.MessageToAppType getType()
	{
		return Association.MessageToAppType.NEW_ASSOCIATION_INDICATION;
	}
}
