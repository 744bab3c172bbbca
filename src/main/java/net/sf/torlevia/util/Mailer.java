package net.sf.torlevia.util;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one HTML mail, built from e-mail properties: the JavaMail keys (mail.smtp.host,
 * mail.smtp.port, mail.smtp.auth, mail.smtp.starttls.enable, mail.from, ...) plus mail.to (comma
 * separated), mail.user and mail.password for SMTP login, and mail.subject.
 */
public class Mailer {
	private Properties props;
	private Session session;
	private MimeMessage message;
	private Multipart multipart = new MimeMultipart();

	public Mailer(final Properties props) {
		this.props = props;
		Authenticator authenticator = null;
		if (!Utils.isBlankOrNull(props.getProperty("mail.password"))) {
			authenticator = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(props.getProperty("mail.user"), props.getProperty("mail.password"));
				}
			};
		}
		session = Session.getInstance(props, authenticator);
		message = new MimeMessage(session);
	}

	public void setBody(String body) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(body, "text/html; charset=UTF-8");
		multipart.addBodyPart(part);
	}

	public void addAttachment(String fileName, String filePath) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.attachFile(new File(filePath));
		part.setFileName(fileName);
		multipart.addBodyPart(part);
	}

	/**
	 * A generated default subject gives way to mail.subject from the properties, when one is set;
	 * a subject that the mail template provides is always kept.
	 */
	public void setSubject(String subject, boolean isDefaultSubject) throws MessagingException {
		String configured = props.getProperty("mail.subject");
		if (isDefaultSubject && !Utils.isBlankOrNull(configured)) {
			subject = configured;
		}
		message.setSubject(subject.trim(), "UTF-8");
	}

	/**
	 * The sender is mail.from (JavaMail's own key), else the local address.
	 */
	public void send() throws MessagingException {
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(props.getProperty("mail.to")));
		message.setContent(multipart);
		Transport.send(message);
	}
}
