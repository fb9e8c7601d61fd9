<?xml version="1.0" encoding="UTF-8"?>
<!-- The Offenders: got worse page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Offenders: got worse</title></head>
      <body>
        <h1>Offenders: got worse</h1>
        <xsl:call-template name="links"/>
        <xsl:call-template name="projects"/>
        <xsl:call-template name="offenders"><xsl:with-param name="rows" select="/*/offenders/offender[@status = 'XS increased']"/></xsl:call-template>
        <ul><xsl:apply-templates select="/*/*[not(self::project or self::snapshots or self::offenders or self::xs-summary)]" mode="dump"/></ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
