/*
 * Collects SMTP settings and message templates for an EmailAction and checks the required ones in
 * build. The action keeps a reference to this builder and reads its fields at send time rather
 * than copying them.
 */
package com.garletia.console.alert.builder;

public class EmailActionBuilder {

    protected String[] userGroups;
    
    protected String[] toAddresses;
    
    protected String from;
    
    protected String server;

    protected String username;

    protected String password;

    /**
     * 0 means not set; EmailAction then leaves the port to the mail provider's default.
     */
    protected int port;

    protected boolean ssl;

    /**
     * Optional templates for the subject and body; when null, the alert's summary is used for that
     * part.
     */
    protected AlertFactory<? extends Object> subject;

    protected AlertFactory<? extends Object> body;
    
    public EmailActionBuilder useSSL() {
        this.ssl = true;
        return this;
    }
    
    public EmailActionBuilder toUserGroup(String... userGroups) {
        this.userGroups = userGroups;
        return this;
    }

    public EmailActionBuilder to(String... addresses) {
        this.toAddresses = addresses;
        return this;
    }

    public EmailActionBuilder password(final String password) {
        this.password = password;
        return this;
    }

    public EmailActionBuilder from(final String from) {
        this.from = from;
        return this;
    }

    public EmailActionBuilder server(final String server) {
        this.server = server;
        return this;
    }

    public EmailActionBuilder port(int port) {
        this.port = port;
        return this;
    }
    
    public EmailActionBuilder username(final String username) {
        this.username = username;
        return this;
    }

    public EmailActionBuilder subject(final AlertFactory<? extends Object> subject) {
        this.subject = subject;
        return this;
    }

    public EmailActionBuilder body(final AlertFactory<? extends Object> body) {
        this.body = body;
        return this;
    }
    
    
    public EmailAction build() {
        if (server == null)
            throw new IllegalArgumentException("SMTP server cannot be null.");
        
        if (from == null)
            throw new IllegalArgumentException("A 'from' email address must be specified.");
        
        // Only one of the two is required; an empty array passes this check but yields no
        // recipients from that source.
        if (toAddresses == null && userGroups == null)
            throw new IllegalArgumentException("Either a to address or a user group must be specified.");
        
        return new EmailAction(this);
    }
    
}
