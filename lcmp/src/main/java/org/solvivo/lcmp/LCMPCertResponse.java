package org.solvivo.lcmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;

/**
 * Response to a certificate operation. Layout is [10] { ENUMERATED result, OCTET STRING message,
 * [0] { Certificate } OPTIONAL, [1] private key (PKCS#8) OPTIONAL }.
 */
public class LCMPCertResponse extends LCMPResponse
{
	private Certificate m_cert = null;
	private PrivateKey m_key = null;


	public Certificate getCert()
	{
		return m_cert;
	}

	public PrivateKey getKey()
	{
		return m_key;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny pOP = (BERAny)op;
		LCMPResponse rsp = (LCMPResponse)LCMPResponse.parseBer(op);
		LCMPCertResponse ret = new LCMPCertResponse();
		ret.m_rcode = rsp.m_rcode;
		ret.m_errMsg = rsp.m_errMsg;

		// Elements after result and message may come in any order. A later [0] replaces the
		// certificate from an earlier one, and an element that is not a BERAny makes the cast
		// throw.
		for (int i = 2; i < pOP.size(); i ++)
		{
			BERAny rsp2 = (BERAny)pOP.elementAt(i);
			if (rsp2.getType() == 0xa0)
			{
				// process certificate
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Only the first element inside [0] is read.
				rsp2.elementAt(0).write(bout);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ret.m_cert = cf.generateCertificate(new ByteArrayInputStream(bout.toByteArray()));
			}
			else if (rsp2.getType() == 0x81)
			{
				// process private key: the algorithm is the first that takes the encoding
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(rsp2.getBytes());
				String[] algs = {"RSA", "DSA", "EC"};
				// The loop stops at the first algorithm that accepts the encoding. If none does,
				// m_key stays null and no error is raised. Once a key is set, a second [1] is
				// skipped.
				for (int j = 0; j < algs.length && ret.m_key == null; j ++)
				{
					try
					{
						ret.m_key = KeyFactory.getInstance(algs[j]).generatePrivate(spec);
					}
					catch (Exception e)
					{
						// try the next algorithm
					}
				}
			}
		}

		return ret;
	}
}
