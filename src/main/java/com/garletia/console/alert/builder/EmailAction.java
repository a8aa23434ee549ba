/*
 * Sends one plain-text email per raised alert over SMTP or SMTPS, using the settings held in the
 * EmailActionBuilder that created it. Recipients are the fixed addresses plus each user with an
 * email in the configured groups, looked up through the userManager bean, so setApplicationContext
 * must run before the first send; AlertActionBuilder.install does this. A new mail session and
 * transport are made for each alert and closed after sending, so initialize and destroy have
 * nothing to do.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class EmailAction implements AlertAction, ApplicationContextAware {

    private final EmailActionBuilder builder;
    private ApplicationContext context;
    
    public EmailAction(EmailActionBuilder emailActionBuilder) {
        this.builder = emailActionBuilder;
    }

    public void initialize() throws Exception {
    }

    public void doAction(RaisedAlert alert) throws Exception {
        
        Properties props = new Properties();
        // Port 0, the int default, leaves the port unset so the mail provider's default applies;
        // the property prefix must match the protocol chosen below.
        if (builder.port != 0) {
            props.setProperty(builder.ssl ? "mail.smtps.port" : "mail.smtp.port", Integer.toString(builder.port));
        }
        
        String protocol = "smtp";
        
        // SSL switches both the protocol name and the auth property to the smtps family; JavaMail
        // reads properties by protocol name, so the two must agree.
        if (builder.ssl) {
            props.setProperty("mail.smtps.auth", "true");
            protocol = "smtps";
        } 
        
        Session mailSession = Session.getInstance(props, null);
        Transport transport = mailSession.getTransport(protocol);
        MimeMessage message = new MimeMessage(mailSession);
        message.setSubject(getSubject(alert));
        message.setContent(getMessageBody(alert), "text/plain");
        
        if (builder.from != null)
            message.setFrom(new InternetAddress(builder.from));
        
        if (builder.toAddresses != null)
            for (String addr : builder.toAddresses) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
            }
        
        // Users without an email are skipped; an address present both in the fixed list and on a
        // group member is added twice.
        for (User user : getUsers()) {
            if (user.getEmail() != null)
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmail()));
        }

        // connect happens outside the try, so close runs only once a connection was made and the
        // send was attempted.
        transport.connect(builder.server, builder.username, builder.password);
        
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    private Collection<User> getUsers() {
        String[] groups = builder.userGroups;
        Set<User> users = new HashSet<User>();
        UserManager userManager = (UserManager) context.getBean("userManager");
        
        if (groups != null)
            for (String group : groups) {
                users.addAll(userManager.getUsersForGroup(group));
            }
        return users;
    }

    protected String getMessageBody(RaisedAlert alert) {
        if (builder.body != null)
            return builder.body.build(alert).toString();
        return alert.getSummary();
    }

    protected String getSubject(RaisedAlert alert) {
        if (builder.subject != null)
            return builder.subject.build(alert).toString();
        return alert.getSummary();
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context  = applicationContext;
    }

    public void destroy() throws Exception {
    }
}
