<?xml version="1.0" encoding="UTF-8"?>
<!-- The Restructuring actions page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Restructuring actions</title></head>
      <body>
        <h1>Restructuring actions</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/restructuring/set">
          <ol><xsl:apply-templates select="*" mode="dump"/></ol>
        </xsl:for-each>
        <xsl:if test="not(/*/restructuring)"><p>No actions.</p></xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
