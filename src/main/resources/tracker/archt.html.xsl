<?xml version="1.0" encoding="UTF-8"?>
<!-- The Architecture: all diagrams page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Architecture: all diagrams</title></head>
      <body>
        <h1>Architecture: all diagrams</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/grid-set/*">
          <h2>Diagram <xsl:value-of select="@name"/></h2>
        </xsl:for-each>
        <xsl:if test="not(/*/grid-set)"><p>This project has no architecture diagrams.</p></xsl:if>
        <h2>Violations</h2>
        <xsl:for-each select="/*/violations//diagram">
          <h3><xsl:value-of select="@name"/></h3>
          <table border="1" cellpadding="3">
            <tr><th>Source</th><th>Target</th></tr>
            <xsl:for-each select="violated-rule">
              <tr><td><xsl:value-of select="@source_disp"/></td><td><xsl:value-of select="@target_disp"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
        <xsl:if test="not(/*/violations//diagram)"><p>No violations.</p></xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
