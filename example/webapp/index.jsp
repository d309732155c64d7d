<%@ page contentType="text/html;charset=UTF-8" import="net.garvolor.y9.Y9ThreadLocalHolder" %>
<html>
<body>
<h1>Signed in as ${loginName}</h1>
<h2>HttpSession</h2>
<p>tenantId: ${tenantId}</p>
<p>tenantName: ${tenantName}</p>
<p>loginPerson: id ${loginPerson.id}, tenantID ${loginPerson.tenantID}</p>
<h2>Y9ThreadLocalHolder during this request</h2>
<p>tenantId: <%= Y9ThreadLocalHolder.getTenantId() %></p>
<p>tenantName: <%= Y9ThreadLocalHolder.getTenantName() %></p>
<p>tenantLoginName: <%= Y9ThreadLocalHolder.getTenantLoginName() %></p>
<p>person: <%= Y9ThreadLocalHolder.getPerson() == null ? null : Y9ThreadLocalHolder.getPerson().getLoginName() %></p>
<p><a href="http://localhost:8081/sso/logout">Sign out</a></p>
</body>
</html>
