// Stand-in for Amazon S3 (and the S3 adapter of a Snowball appliance): the npm package s3rver, plus the one
// request the agent makes that s3rver does not serve: GET /<bucket>?acl, which the AWS SDK's
// doesBucketExistV2 sends. It answers with the owner's full control when the bucket exists, else NoSuchBucket.
// Usage: node stubs/s3/server.js <data folder> <address> <port>
'use strict';
const S3rver = require('s3rver');

const [directory, address, port] = process.argv.slice(2);
if (!directory || !address || !port) {
  console.error('usage: server.js <data folder> <address> <port>');
  process.exit(2);
}
const s3 = new S3rver({ directory, address, port: Number(port), silent: true });
s3.middleware.unshift(async (ctx, next) => {
  const bucket = ctx.path.split('/')[1];
  if (ctx.method !== 'GET' || !('acl' in ctx.query) || !bucket || ctx.path.split('/').filter(Boolean).length !== 1) {
    return next();
  }
  ctx.type = 'application/xml';
  const owner = '<Owner><ID>123456789000</ID><DisplayName>S3rver</DisplayName></Owner>';
  if (await s3.store.getBucket(bucket)) {
    ctx.body = '<?xml version="1.0" encoding="UTF-8"?><AccessControlPolicy>' + owner +
      '<AccessControlList><Grant><Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="CanonicalUser">' +
      '<ID>123456789000</ID><DisplayName>S3rver</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant>' +
      '</AccessControlList></AccessControlPolicy>';
  } else {
    ctx.status = 404;
    ctx.body = '<?xml version="1.0" encoding="UTF-8"?><Error><Code>NoSuchBucket</Code>' +
      '<Message>The specified bucket does not exist</Message><BucketName>' + bucket + '</BucketName></Error>';
  }
});
s3.run(err => { if (err) { console.error(err); process.exit(1); } });
