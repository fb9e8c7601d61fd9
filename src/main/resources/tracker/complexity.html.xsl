<?xml version="1.0" encoding="UTF-8"?>
<!-- The Size and complexity page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Size and complexity</title></head>
      <body>
        <h1>Size and complexity</h1>
        <xsl:call-template name="links"/>
        <xsl:call-template name="projects"/>
        <ul><xsl:apply-templates select="/*/*[not(self::project)]" mode="dump"/></ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
