package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.signatures.Subscriber;

import java.net.URL;

import org.bouncycastle.asn1.BEROctetString;

/**
 * Plain holder for the inputs that ADRB takes: subscriber, eContent and the policy URL. It
 * performs no checks and every field starts as null.
 */
public class ADRBData
{
	private Subscriber subscriber;

	private BEROctetString eContent;

	private URL lpaURL;

	/**
	 * @return Returns the eContent.
	 */
	public BEROctetString geteContent()
	{
		return eContent;
	}

	/**
	 * @param eContent
	 *            The eContent to set.
	 */
	public void seteContent(BEROctetString eContent)
	{
		this.eContent = eContent;
	}

	/**
	 * @return Returns the lpaURL.
	 */
	public URL getLpaURL()
	{
		return lpaURL;
	}

	/**
	 * @param lpaURL
	 *            The lpaURL to set.
	 */
	public void setLpaURL(URL lpaURL)
	{
		this.lpaURL = lpaURL;
	}

	/**
	 * @return Returns the subscriber.
	 */
	public Subscriber getSubscriber()
	{
		return subscriber;
	}

	/**
	 * @param subscriber
	 *            The subscriber to set.
	 */
	public void setSubscriber(Subscriber subscriber)
	{
		this.subscriber = subscriber;
	}
}
